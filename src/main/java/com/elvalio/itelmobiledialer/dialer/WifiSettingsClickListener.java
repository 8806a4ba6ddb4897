/*
 * Dialog button handler that opens the system Wi-Fi settings screen from the GUI and then calls
 * the GUI's finishActivityTimer, whichever button was pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	WifiSettingsClickListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		gui.finishActivityTimer();
	}
}

/*
 * Dialog button handler that opens the Options activity from the GUI with request code 1, so its
 * result returns to the GUI's onActivityResult.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OptionsClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	OptionsClickListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.startActivityForResult(new Intent(gui, Options.class), 1);
	}
}

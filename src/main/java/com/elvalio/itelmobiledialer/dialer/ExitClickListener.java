/*
 * Dialog button handler that finishes the GUI activity, whichever button was clicked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	ExitClickListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.finish();
	}
}

/*
 * Cancel handler that finishes the GUI activity when its dialog is cancelled, so cancelling exits.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	ExitOnCancelListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		gui.finish();
	}
}

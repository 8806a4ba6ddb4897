/*
 * Cancel handler that calls the GUI's dismissDialog with the fixed id 14 whenever its dialog is
 * cancelled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DismissDialog14CancelListener implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	DismissDialog14CancelListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		gui.dismissDialog(14);
	}
}

/*
 * Cancel handler that hides the GUI's operator dialog, giving cancel the same effect as the
 * dismiss button.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class OperatorDialogCancelListener implements DialogInterface.OnCancelListener
{
	final ITelMobileDialerGUI gui;

	OperatorDialogCancelListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		gui.hideOperatorDialog();
	}
}

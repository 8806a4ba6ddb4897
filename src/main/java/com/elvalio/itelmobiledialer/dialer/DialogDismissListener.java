/*
 * Dialog button handler that asks the GUI to hide its operator dialog, whichever button was
 * pressed.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	DialogDismissListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.hideOperatorDialog();
	}
}

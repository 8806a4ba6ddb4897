/*
 * Dialog click handler that asks the GUI to place a call to its current number, always passing the
 * fixed value 14 to placeCall.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CallRetry14Listener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	CallRetry14Listener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.placeCall(gui.getNumber(), 14);
	}
}

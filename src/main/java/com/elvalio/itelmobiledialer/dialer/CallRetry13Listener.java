/*
 * Dialog click handler that asks the GUI to place a call to its current number, always passing the
 * fixed value 13 to placeCall.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CallRetry13Listener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	CallRetry13Listener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.placeCall(gui.getNumber(), 13);
	}
}

/*
 * Dialog item handler that treats the clicked index as a position in the GUI's saved number list.
 * It clears the current number, then sets it to the cleaned entry.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NumberPickListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	NumberPickListener(ITelMobileDialerGUI gui)
	{
		this.gui = gui;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.clearNumber();

		// Strips every non-digit but a leading plus, so "+1 (555) 010" becomes "+1555010".
		String savedNumber = gui.numberList.get(which).replaceAll("(?!^\\+)\\D", "");
		gui.updateNumber(savedNumber);
	}
}

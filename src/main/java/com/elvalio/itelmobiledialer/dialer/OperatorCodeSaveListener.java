/*
 * Save button handler that copies the input field's text into the GUI's operator code, stores it
 * under "op_code" in preferences, then refreshes the operator code.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class OperatorCodeSaveListener implements DialogInterface.OnClickListener
{
	final ITelMobileDialerGUI gui;

	private final EditText input;

	OperatorCodeSaveListener(ITelMobileDialerGUI gui, EditText input)
	{
		this.gui = gui;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		gui.operatorCode = input.getText().toString();
		// commit writes synchronously, so the stored value is saved before refreshOperatorCode
		// runs.
		gui.prefs.edit().putString("op_code", gui.operatorCode).commit();
		gui.refreshOperatorCode();
	}
}

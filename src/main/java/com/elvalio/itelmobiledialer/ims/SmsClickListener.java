package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SmsClickListener implements android.view.View.OnClickListener 
{
	final OptionsClickListener parent;
	
	SmsClickListener(OptionsClickListener optionsListener) {
		parent = optionsListener;
	}
	
	@Override
	public final void onClick(View v) 
	{
		// activeNumber is static and read when tapped, not when the listener is built.
		parent.parent.sendCommand ("startsms", SendMessageActivity.activeNumber);
	}

}

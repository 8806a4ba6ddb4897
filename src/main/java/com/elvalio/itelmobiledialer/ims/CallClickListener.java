package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class CallClickListener implements android.view.View.OnClickListener 
{
	final OptionsClickListener parent;
	
	CallClickListener(OptionsClickListener optionsListener) {
		parent = optionsListener;
	}
	
	@Override
	public final void onClick(View v) 
	{
		// activeNumber is a static field, read at tap time rather than when the listener is made.
		parent.parent.sendCommand ("startcall", SendMessageActivity.activeNumber);
	}
}

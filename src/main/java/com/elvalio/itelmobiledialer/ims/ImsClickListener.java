package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ImsClickListener implements android.view.View.OnClickListener 
{
	final OptionsClickListener parent;
	
	ImsClickListener(OptionsClickListener optionsListener) {
		parent = optionsListener;
	}

	@Override
	public final void onClick(View v) 
	{
		// Reads the static activeNumber at tap time, not at listener construction.
		parent.parent.sendCommand ("startims", SendMessageActivity.activeNumber);
	}
}

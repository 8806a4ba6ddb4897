/*
 * Checked-change listener that passes the button's new checked state straight to the call screen's
 * toggleMute, true when the button becomes checked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class MuteToggleListener implements CompoundButton.OnCheckedChangeListener
{

	final CallFrameGUIActivity activity;

	MuteToggleListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		activity.toggleMute(isChecked);
	}
}

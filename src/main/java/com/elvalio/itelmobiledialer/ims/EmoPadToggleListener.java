/*
 * Click listener that toggles the activity's emoji pad, flipping emoPadVisible and setting
 * emoPadView to VISIBLE or GONE to match, so the flag and the view stay in step.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class EmoPadToggleListener implements View.OnClickListener {

	final SendMessageActivity activity;

	EmoPadToggleListener(SendMessageActivity act) {
		this.activity = act;
	}

	@Override
	public final void onClick(View view) {
		if (activity.emoPadVisible == true) {
			activity.emoPadVisible = false;
			activity.emoPadView.setVisibility(View.GONE);
		} else {
			activity.emoPadVisible = true;
			activity.emoPadView.setVisibility(View.VISIBLE);
		}
	}

}

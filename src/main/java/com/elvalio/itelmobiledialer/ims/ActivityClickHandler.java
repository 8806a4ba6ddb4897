/*
 * Click listener that hides the soft keyboard of the SendMessageActivity passed in, whichever view
 * was clicked.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ActivityClickHandler implements View.OnClickListener {

	final SendMessageActivity activity;

	ActivityClickHandler(SendMessageActivity act) {
		this.activity = act;
	}

	@Override
	public final void onClick(View v) {
		activity.hideKeyboard();
	}
}

/*
 * On any editor action, hides the activity's keyboard and collapses its emo_pad view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class EditorActionHandler implements TextView.OnEditorActionListener {

	final SendMessageActivity activity;

	EditorActionHandler(SendMessageActivity act) {
		this.activity = act;
	}

	@Override
	public final boolean onEditorAction(TextView view,
			int actionId, KeyEvent event) {
		activity.hideKeyboard();
		activity.findViewById(R.id.emo_pad).setVisibility(View.GONE);
		// Returning false leaves the action unconsumed, so the text view's default handling still
		// runs.
		return false;
	}

}

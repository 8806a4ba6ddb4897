/*
 * Runnable that writes a fixed text into the activity's info TextView, looking the view up only
 * when run executes, so R.id.info must be in the layout by then.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class InfoTextUpdater implements Runnable {

	final SendMessageActivity activity;
	private final CharSequence text;

	InfoTextUpdater(SendMessageActivity act, CharSequence infoText) {
		this.activity = act;
		this.text = infoText;
	}

	@Override
	public final void run() {
		TextView infoView = (TextView) activity.findViewById(R.id.info);
		infoView.setText(text);
	}
}

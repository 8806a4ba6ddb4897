/*
 * Runnable that logs the activity's scrollPosition, selects that row in messageList and then
 * clears the list's focus.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToPositionTask implements Runnable {
		
	final SendMessageActivity activity;

	ScrollToPositionTask(SendMessageActivity act) {
		this.activity = act;
	}

	@Override
	public final void run() {
		Log.d("Going to position", activity.scrollPosition + "");

		activity.messageList.setSelection(activity.scrollPosition);
		activity.messageList.clearFocus();
	}
}

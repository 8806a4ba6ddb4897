package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the chat with the row's number through the service. The chat is found by number, so the
 * row's threadId is kept only for reference.
 */
final class HistoryClickListener implements View.OnClickListener {

	final HistoryAdapter adapter;
	final long threadId;
	private final String number;

	HistoryClickListener(HistoryAdapter adapter, long threadId, String number) {
		this.adapter = adapter;
		this.threadId = threadId;
		this.number = number;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		android.support.v4.content.LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}
}

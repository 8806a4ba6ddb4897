package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the chat with a friend through the service, which checks IM and registration first.
 */
final class ContactClickListener implements View.OnClickListener {

	final FriendsAdapter adapter;
	private final String number;

	ContactClickListener(FriendsAdapter adapter, String number) {
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("startims", number);
		android.support.v4.content.LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
	}
}

/*
 * Loads the active number's messages off the UI thread in pages of 20, so pageCount 3 requests 60.
 * It stores the row count in the activity's messageCount and returns the cursor after passing it
 * to watchCursor with MESSAGES_URI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.ContextCursorLoader;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class MessageCursorLoader extends ContextCursorLoader {

	final SendMessageActivity activity;

	MessageCursorLoader(SendMessageActivity act, Context context) {
		super(context);
		this.activity = act;
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = null;
		try {
			cursor = activity.dbHelper.getMessagesForNumber(SendMessageActivity.activeNumber,
					activity.pageCount * 20);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A thrown SQLException or a null result returns null and leaves messageCount as it was.
		if (cursor != null) {
			activity.messageCount = cursor.getCount();
			watchCursor(cursor, DatabaseHelper.MESSAGES_URI);
			return cursor;
		}
		return null;
	}
}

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
		Cursor queryResult = null;
		Cursor cursor;
		try {
			queryResult = activity.dbHelper.getMessagesForNumber(SendMessageActivity.activeNumber,
					activity.pageCount * 20);
			cursor = queryResult;
		} catch (SQLException e) {
			e.printStackTrace();
			cursor = queryResult;
		}
		if (cursor != null) {
			activity.messageCount = cursor.getCount();
			watchCursor(cursor, DatabaseHelper.MESSAGES_URI);
			return cursor;
		}
		return null;
	}
}

/*
 * Loads the subscriber presence list off the UI thread through the fragment's DatabaseHelper. An
 * SQLException is printed and yields a null cursor, which is returned as it is.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.ContextCursorLoader;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class FriendsCursorLoader extends ContextCursorLoader
{
	final FriendsFragment parent;

	FriendsCursorLoader(FriendsFragment frag, Context cont)
	{
		super(cont);

		parent = frag;
	}

	@Override
	public final Cursor loadInBackground()
	{
		Cursor cursor = null;
		try
		{
			cursor = parent.imsDb.getSubscriberPresenceList();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (cursor != null)
		{
			// Makes the query run now on the loader thread.
			cursor.getCount();
			watchCursor(cursor, DatabaseHelper.SUBSCRIBER_URI);
		}

		return cursor;
	}

}

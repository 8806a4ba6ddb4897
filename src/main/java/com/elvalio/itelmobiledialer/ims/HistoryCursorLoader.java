/*
 * Loads the history cursor in the background. When the search box exists, its text replaces the
 * fragment's searchQuery. An empty or null query loads the latest message per number, and any
 * other query loads searchConversations for it. The row count goes into totalCount, which
 * HistoryAdapter and HistoryFragment use for paging. An SQLException is printed and leaves a null
 * cursor with totalCount unchanged.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.ContextCursorLoader;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class HistoryCursorLoader extends ContextCursorLoader
{
	final HistoryFragment parent;

	HistoryCursorLoader(HistoryFragment frag, Context cont)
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
			if(parent.searchText != null)
			{
				parent.searchQuery = parent.searchText.getText().toString();
			}

			if (parent.searchQuery == null || parent.searchQuery.equals(""))
			{
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(parent.getActivity());
				cursor = databaseHelper.getLatestMessagePerNumber();
			} 
			else 
			{
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(parent.getActivity());
				cursor = databaseHelper.searchConversations(parent.searchQuery);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (cursor != null)
		{
			parent.totalCount = cursor.getCount();
			watchCursor(cursor, DatabaseHelper.MESSAGES_URI);
		}

		return cursor;
	}

}

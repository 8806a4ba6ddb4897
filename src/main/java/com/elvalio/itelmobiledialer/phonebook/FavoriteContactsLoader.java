/*
 * Loads a cursor over device contacts marked starred, on the loader's background thread, with only
 * the lookup key, display name and id columns the favorites list reads.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.customview.ContextCursorLoader;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class FavoriteContactsLoader extends ContextCursorLoader {
    final ShowFavoriteFragment fragment;
    FavoriteContactsLoader(ShowFavoriteFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public final  Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            Context context = this.getContext();
            String[] projection = new String[]{"lookup", "display_name", "_id"};
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, "starred=?", new String[]{"1"}, null);
        }
        catch(SQLException e) {
            // On a query failure the cursor stays null and null is returned, which the adapter
            // then shows as an empty list.
            e.printStackTrace();
        }

        if(cursor != null) {
            // Makes the cursor run its query here rather than later on the UI thread.
            cursor.getCount();
            this.watchCursor(cursor, DatabaseHelper.SUBSCRIBER_URI);
        }

        return cursor;
    }
}

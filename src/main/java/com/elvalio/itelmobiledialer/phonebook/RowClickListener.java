/*
 * On a tap, reads every phone number of the row's contact from the contacts provider and removes
 * exact duplicates. A single number goes to the service as a "startcall" request. Several numbers
 * go to the main screen's number picker, but only when the hosting activity is
 * ITelMobileDialerGUI. With no number, a short toast names the contact.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

import java.util.ArrayList;

/**
 * Calls a favourite contact: one number is called through the service, several are offered for
 * picking on the main screen.
 */
final class RowClickListener implements View.OnClickListener {
    final ContactRowAdapter adapter;
    private final String name;
    private final long contactId;

    RowClickListener(ContactRowAdapter adapter, String name, long contactId) {
        this.adapter = adapter;
        this.name = name;
        this.contactId = contactId;
    }

    @Override
    public final void onClick(View v) {
        Context context = v.getContext();
        ArrayList<String> numbers = new ArrayList<String>();
        // The query runs on the tapping thread each time, so the numbers always match the current
        // phone book.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(this.contactId)}, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Numbers are compared as exact strings, so "555 1234" and "5551234" both stay in
                // the list.
                if(number != null && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
            cursor.close();
        }

        if(numbers.size() == 1) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("startcall", numbers.get(0));
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else if(numbers.size() > 1) {
            // The activity is reached through the adapter's fragment; with any other activity
            // type, a contact with several numbers does nothing.
            Activity activity = this.adapter.fragment.getActivity();
            if(activity instanceof ITelMobileDialerGUI) {
                ((ITelMobileDialerGUI) activity).showNumberPick(numbers);
            }
        }
        else {
            Toast.makeText(context, "No number for " + this.name, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Reads every phone number from the contacts provider and strips whitespace, hyphens and
 * parentheses. It keeps each distinct, non-empty result in the order first seen. The finished list
 * replaces the static pendingDialNumbers in one assignment before threads waiting on phoneBookLock
 * are woken. If a manager exists and registration is done, contact sync starts after that.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SignallingManager;

import java.util.ArrayList;

/**
 * Builds DialerService.pendingDialNumbers from the phone book and wakes the threads waiting for it.
 */
final class WorkerThread extends Thread {
    final DialerService service;

    WorkerThread(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        ArrayList numbers = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = this.service.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while(cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if(number == null) {
                    continue;
                }

                // Example: "(555) 123-4567" becomes "5551234567"; a leading "+" is kept.
                number = number.replaceAll("[\\s\\-()]", "");
                // Duplicates are checked after normalising, so differently spaced forms of one
                // number count once; contains scans the whole list each time.
                if(number.length() != 0 && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        catch(Exception e) {
            // without access to the contacts the list stays empty, so the waiting threads still go on
            Log.e("MobileDialer", "reading contacts failed: " + e);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Assigned before notifyAll, so a woken thread finds the new list, which is empty if
        // reading failed.
        DialerService.pendingDialNumbers = numbers;
        synchronized(DialerService.phoneBookLock) {
            DialerService.phoneBookLock.notifyAll();
        }

        if(this.service.signallingManager != null && SignallingManager.registered) {
            this.service.signallingManager.startContactSync();
        }
    }
}

package com.elvalio.itelmobiledialer.calllog;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Watches the phone's call log. When a call-through call has been placed, the phone's newest
 * entry gives its date and duration, and the call is written into the app's own log table.
 */
public final class CallLogObserver extends ContentObserver {
    private final DialerService service;
    private final CallLogEntry record;

    public CallLogObserver(Handler handler, DialerService service, CallLogEntry record) {
        super(handler);
        this.service = service;
        this.record = record;
    }

    @Override
    public void onChange(boolean selfChange) {
        // the phone writes its log entry once the call-through call is over and the line is idle
        if (!DialerService.callThroughActive || !DialerService.callThroughIdle) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = this.service.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                    null, null, CallLog.Calls.DATE + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                if (this.record.number == null) {
                    this.record.number = cursor.getString(0);
                }
                this.record.duration = cursor.getLong(1);
                this.record.date = cursor.getLong(2);
                DatabaseHelper.getInstance(this.service).insertCallLog(this.record);
                DialerService.callThroughActive = false;
            }
        } catch (Exception e) {
            // READ_CALL_LOG may be refused
            Log.e("MobileDialer", "CallLogObserver.onChange", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

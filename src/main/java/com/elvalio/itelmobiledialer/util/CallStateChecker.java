/*
 * Reports whether the phone is ringing or off-hook by asking TelephonyManager. init must run first
 * with a context, and each isInCall call refreshes the cached callState before reading it.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Tells whether the phone is in a GSM call (ringing or off-hook).
 */
public final class CallStateChecker {
    private static Context appContext;
    private static volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    private CallStateChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        checkState();
    }

    public static void checkState() {
        // Before init there is no context, so the cached state, idle at start, is left as it is.
        if (appContext == null) {
            return;
        }
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            callState = manager.getCallState();
        } catch (SecurityException e) {
            // without READ_PHONE_STATE the last known state stays
            e.printStackTrace();
        }
    }

    public static boolean isInCall() {
        // Ringing and off-hook both count, since any state other than idle returns true.
        checkState();
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }
}

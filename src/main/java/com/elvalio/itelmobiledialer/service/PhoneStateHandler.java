/*
 * Maps telephony call states onto the static DialerService.callThroughIdle. Idle sets it, off-hook
 * or ringing clears it, and any other state value leaves it unchanged. The state is read from the
 * system, not from the incoming number passed in.
 */
package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Tracks whether the phone line is idle; CallLogObserver clears callThroughActive once the call is logged.
 */
final class PhoneStateHandler extends PhoneStateListener {
    final DialerService service;

    PhoneStateHandler(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        switch(state) {
            case TelephonyManager.CALL_STATE_IDLE:
                DialerService.callThroughIdle = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                DialerService.callThroughIdle = false;
                break;
            default:
                break;
        }
    }
}

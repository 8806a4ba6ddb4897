/*
 * Each contact change, however many arrive in a row, starts one more pass through
 * DialerService.startWorkerThread; the observer keeps no state of its own.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

/**
 * Rebuilds the phone-book numbers when the contacts change.
 */
final class ContactObserver extends ContentObserver {
    final DialerService service;

    ContactObserver(DialerService service) {
        super(null);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        DialerService.startWorkerThread(this.service);
    }
}

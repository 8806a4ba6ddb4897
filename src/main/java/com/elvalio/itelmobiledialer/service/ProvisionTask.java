package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.util.CallStateChecker;

/**
 * Prepares what the service reads once it runs.
 */
final class ProvisionTask extends AsyncTask<Void, Void, Void> {
    final DialerService service;

    ProvisionTask(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // dispatchCall asks whether a GSM call is going on
        CallStateChecker.init(this.service);
        return null;
    }
}

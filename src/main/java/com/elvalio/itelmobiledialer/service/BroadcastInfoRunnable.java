/*
 * Shows one info text in two places: the service's info broadcast and a long toast. The toast part
 * needs a thread with a looper, such as the service handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

final class BroadcastInfoRunnable implements Runnable {
    final DialerService service;
    private final String info;

    BroadcastInfoRunnable(DialerService service, String info) {
        super();
        this.service = service;
        this.info = info;
    }

    @Override
    public final void run() {
        this.service.broadcastInfo(this.info);
        Toast.makeText(this.service, this.info, Toast.LENGTH_LONG).show();
    }
}

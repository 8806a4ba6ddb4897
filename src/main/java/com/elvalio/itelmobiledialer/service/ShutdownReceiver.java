/*
 * Stops the service when the device shuts down; any other action delivered to this receiver is
 * ignored.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ShutdownReceiver extends BroadcastReceiver {
    final DialerService service;

    ShutdownReceiver(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            this.service.stopSelf();
        }
    }
}

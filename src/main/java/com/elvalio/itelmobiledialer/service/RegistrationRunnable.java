package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SignallingManager;

/**
 * Starts (or restarts) signalling; synchronized so two quick restarts never build two managers.
 */
final class RegistrationRunnable implements Runnable {
    final DialerService service;

    RegistrationRunnable(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final synchronized void run() {
        if(this.service.signallingManager == null) {
            this.service.signallingManager = new SignallingManager(this.service);
        }

        // start() stops a running manager first, so this also restarts registration
        this.service.signallingManager.start();
        DialerService.serviceRunning = true;
        // the contact sync needs the phone-book numbers
        DialerService.startWorkerThread(this.service);
    }
}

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
        // a restart stops the old manager, whose threads then end, and starts a new one
        if(this.service.signallingManager != null) {
            this.service.signallingManager.shutdown();
        }

        this.service.signallingManager = new SignallingManager(this.service);
        // callThrough reads it before any provisioning has answered
        this.service.stunInfo = SignallingManager.getStunInfo();
        this.service.signallingManager.start();
        DialerService.serviceRunning = true;
        DialerService.registering = false;
        // the contact sync needs the phone-book numbers
        DialerService.startWorkerThread(this.service);
    }
}

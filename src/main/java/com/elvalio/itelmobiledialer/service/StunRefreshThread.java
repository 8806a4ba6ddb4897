package com.elvalio.itelmobiledialer.service;

/**
 * Runs when the service is destroyed: stops signalling and the service's handler thread.
 */
final class StunRefreshThread extends Thread {
    final DialerService service;

    StunRefreshThread(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        if(this.service.signallingManager != null) {
            this.service.signallingManager.shutdown();
        }

        if(this.service.serviceHandler != null) {
            this.service.serviceHandler.getLooper().quit();
        }
    }
}

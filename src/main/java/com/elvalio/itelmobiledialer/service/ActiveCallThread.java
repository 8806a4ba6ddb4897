/*
 * Thread whose only work is answering the ringing call through the service's current signalling
 * manager, away from the thread that starts it.
 */
package com.elvalio.itelmobiledialer.service;

/**
 * Answers the ringing incoming call.
 */
final class ActiveCallThread extends Thread {
    final DialerService service;

    ActiveCallThread(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.signallingManager.acceptCall();
    }
}

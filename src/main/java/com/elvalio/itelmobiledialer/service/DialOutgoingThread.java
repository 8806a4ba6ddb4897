/*
 * Places one outgoing call on its own thread. The raw number is first formatted by NumberFormatter
 * with the service's preferences, then handed to the signalling manager.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.NumberFormatter;

final class DialOutgoingThread extends Thread {
    final DialerService service;
    private final String number;

    DialOutgoingThread(DialerService service, String number) {
        super();
        this.service = service;
        this.number = number;
    }

    @Override
    public final void run() {
        this.service.signallingManager.placeCall(NumberFormatter.format(this.number, this.service.preferences));
    }
}

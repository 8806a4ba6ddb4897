package com.elvalio.itelmobiledialer.service;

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
        this.service.signallingManager.placeCall(this.number);
    }
}

package com.elvalio.itelmobiledialer.service;

import java.util.ArrayList;

/**
 * Shows the operator's adverts one after another on the service handler until advertisementRunning is cleared.
 */
final class AdRotationRunnable implements Runnable {
    final DialerService service;

    AdRotationRunnable(DialerService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        if(!this.service.advertisementRunning || this.service.stunInfo == null) {
            return;
        }

        ArrayList adverts = this.service.stunInfo.advertisementTexts;
        if(adverts == null || adverts.size() == 0) {
            return;
        }

        int index = this.service.advertisementIndex % adverts.size();
        this.service.broadcastInfo((String) adverts.get(index));
        this.service.advertisementIndex = (index + 1) % adverts.size();
        // one pending rotation at a time, even when onStunProcessed posted this again
        this.service.serviceHandler.removeCallbacks(this);
        this.service.serviceHandler.postDelayed(this, this.service.advertisementIntervalMs);
    }
}

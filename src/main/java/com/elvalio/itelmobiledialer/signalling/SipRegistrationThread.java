package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.ims.StatusChangeFragment;

/**
 * Re-sends SIP REGISTER, and status when signalling is on, on a timer. It also supports pause,
 * wake-up and retry delays.
 */
public final class SipRegistrationThread extends Thread {
	
	private volatile int interval;
	private SignallingManager manager;
	private boolean running = false;
	private volatile boolean paused = false;
	private int retryDelay = 0;

	public SipRegistrationThread(SignallingManager manager) {
		super("SIPRegistration");
		this.manager = manager;
	}
	
	public final synchronized void shutdown() {
		if (running) {
			running = false;
			interrupt();
			try {
				join();
				Log.d("MobileDialer", this.getName() + " exited successully.");
			} catch (InterruptedException e) {
                Log.e("jdoe", e.getMessage());
            }
		}
	}
	
	public final void setInterval(int interval) {
		this.interval = interval;
	}

	public final void pause() {
		paused = true;
	}
	
	/**
	 * The interrupt cuts the current sleep, so the new delay takes effect at once.
	 */
	public final synchronized void setRetryDelay(int retry) {
		retryDelay = retry;	
		if (running) {
			this.interrupt();
		}
	}
	
	/**
	 * Notifying under the monitor releases the wait in run().
	 */
	public final void wakeUp() {
		paused = false;
		synchronized (this) {
            this.notify();
		}
	}
	
	public final void clearPause() {
		paused = false;
	}
	
	@Override
	public final void run() {
		this.running = true;
		// Overrides any setInterval call made before the thread started.
		this.interval = 60;

		while (running) {
			// wait out a requested retry delay first; an interrupt restarts the loop
			if (retryDelay > 0) {
				try {
					sleep(retryDelay);
					retryDelay = 0;
				} catch (InterruptedException e) {
					// retryDelay is kept here, so the loop sleeps again with the latest value.
					continue;
				}
			}
			
			// block while paused until woken up
			if(paused) {
				synchronized (this) {
					try {
						// checked again under the monitor, so a wakeUp before the wait is not lost
						while (paused) this.wait();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

			// short period unless signalling and registration are both enabled,
			// otherwise derived from the interval and kept between 30 and 60 seconds
			try {
				long sleepTime = 3000L;
				if (SignallingManager.signallingEnabled && manager.registrationEnabled) {
					// 80% of the interval in seconds, e.g. 60 gives 48000 ms. 20 gives 16000,
					// raised to 30000; 100 gives 80000, capped at 60000.
					sleepTime = Math.min(Math.max(interval * 800, 30000), 60000);
				}
				manager.sendRegister(interval);
				if (SignallingManager.signallingEnabled) {
					manager.sendStatus(StatusChangeFragment.status, StatusChangeFragment.statusMessage);
				}
				sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

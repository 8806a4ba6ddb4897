/*
 * Holds sent entries keyed by message key, and every 2 seconds resends any entry whose status is
 * not 100. markComplete sets an entry's status to 100 and records it; this stops resends, but the
 * entry stays in the map. sendAndRemove records a given status and drops the entry. addRequest
 * interrupts the sleep so a new entry is sent at once.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class PacketRetransmitThread extends Thread {
	
	private SortedMap pendingRequests;
	private volatile boolean running;
	private SignallingManager manager;

	public PacketRetransmitThread(SignallingManager manager) {
		super();
		pendingRequests = Collections.synchronizedSortedMap(new TreeMap());
		running = false;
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

	/**
	 * Keys not in the map are ignored.
	 */
	final void markComplete(int messageKey) {
		if (pendingRequests.containsKey(messageKey)) {
			((CallLogEntry2) pendingRequests.get(messageKey)).status = 100;
			long logId = ((CallLogEntry2) pendingRequests.get(messageKey)).id;
			manager.updateDeliveryStatus(logId, (short) 100);
		}
	}
	
	/**
	 * A repeated key replaces the earlier entry.
	 */
	final void addRequest(int messageKey, CallLogEntry2 log) {
		pendingRequests.put(messageKey, log);
		if (running) {
			this.interrupt();
		}
	}
	
	/**
	 * Records the given status for the entry's log id and then drops the entry; unknown keys are
	 * ignored.
	 */
	final void sendAndRemove(int messageKey, short statusNotified) {
		if (pendingRequests.containsKey(messageKey)) {
			long logId = ((CallLogEntry2) pendingRequests.get(messageKey)).id;
			manager.updateDeliveryStatus(logId, statusNotified);
			pendingRequests.remove(messageKey);
		}
	}
	
	@Override
	public final void run() {
		running = true;
		while (running) {
			if (pendingRequests.size() > 0) {
				// The pass runs over a copy, so entries added or removed meanwhile take effect on
				// the next pass.
				TreeMap temp = new TreeMap(pendingRequests);
				Iterator iterator = temp.entrySet().iterator();
				CallLogEntry2 value = null;
				
				while (iterator.hasNext() && running) {
					Map.Entry entry = (Map.Entry) iterator.next();
					value = (CallLogEntry2) entry.getValue();
					
					// resend unacknowledged entries unless they expired without needing a resend
					if (value.status != 100) {
						// An entry that has not expired is always resent; an expired one only when
						// needsResend says so, and each resend is recorded with markRetried.
						if (!value.isExpired() || value.needsResend()) {
							manager.resend(value.type, value.payload);
							value.markRetried();
						}
					}
				}
			}
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

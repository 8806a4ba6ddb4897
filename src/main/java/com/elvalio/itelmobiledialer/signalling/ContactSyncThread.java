/*
 * Keeps a sorted queue of contact requests, keyed by rising numbers, and sends every queued
 * request through the manager on each pass until shutdown or until signalling is disabled. run
 * waits for the service's list of dialable numbers and compares it with the subscriber numbers
 * read from the store at construction. From that comparison it queues additions (type 0) and
 * removals (type 1). An entry stays queued, and is resent on every pass, until removePending is
 * called with its key. addPending can add work at any time and interrupts the thread's sleep.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ContactSyncThread extends Thread {
	/**
	 * Synchronized sorted map from key to request; each pass iterates a copy, so other threads can
	 * add or remove entries during a pass.
	 */
	private SortedMap pending;
	private volatile boolean running;
	private SignallingManager manager;

	public ContactSyncThread(SignallingManager manager) {
		super();
		pending = Collections.synchronizedSortedMap(new TreeMap());
		running = false;
		this.manager = manager;
		knownContacts = this.manager.store.getSubscriberNumbers();
	}

	private ArrayList knownContacts;
	/**
	 * The last key handed out; because it is pre-incremented the first key is 1, so the TreeMap
	 * sends requests in the order they were queued.
	 */
	private int nextKey;
	
	private void processQueue() {
		
		while (running && SignallingManager.signallingEnabled) {
			try {
				TreeMap temp = new TreeMap(pending);
				Iterator iterator = temp.entrySet().iterator();
				while (iterator.hasNext() && running) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Integer key = (Integer) entry.getKey();
					ContactRequest pendingValue = (ContactRequest) entry.getValue();
					
					// An empty number is never sent, but it stays in the queue.
					if (pendingValue.number.length() != 0) {
						manager.sendContactRequest(pendingValue.number, pendingValue.type, key);
						// Requests go out 30 ms apart and passes 3 s apart; an interrupt during
						// either sleep lands in the catch and starts a fresh pass at once.
						sleep(30L);
					}
				}
				sleep(3000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final synchronized void shutdown() {
		if (running) {
			running = false;
			interrupt();
			try {
				join();
				Log.d("MobileDialer", this.getName() + " exited successully.");
			} catch (final InterruptedException e) {
                Log.e("jdoe", e.getMessage());
			}
		}
	}

	final void removePending(int key) {
		pending.remove(key);
	}
	
	final void addPending(int contactType, String number) {
		pending.put(++nextKey, new ContactRequest(this, contactType, number));
		if (running) {
			// Cuts the current sleep short so the new request goes out on the next pass without
			// waiting.
			this.interrupt();
		}
	}
	
	@Override
	public final void run() {
		running = true;

		    // Polls every 100 ms on the phone-book lock; a notify on that lock ends a wait early.
		    while (DialerService.pendingDialNumbers == null) {
				try {
					synchronized (DialerService.phoneBookLock) {
						DialerService.phoneBookLock.wait(100); // number array might take time
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// shutdown's interrupt ends the thread before the list exists
					if (!running) {
						return;
					}
				}
		 	}
			
			// With no stored subscribers, every dialable number is queued as type 0.
			if (knownContacts.size() == 0) {
				for (int i = 0; i < DialerService.pendingDialNumbers.size(); i++) {
					pending.put(++nextKey, new ContactRequest(this, 0, (String) DialerService.pendingDialNumbers.get(i)));
				}
			}
			else {
				ArrayList unsyncedNumbers = new ArrayList(DialerService.pendingDialNumbers);
				// A "*" request is queued ahead of the per-number requests, so it gets the lowest
				// key of this batch.
				pending.put(++nextKey, new ContactRequest(this, 0, "*"));			

				// get contacts that need to be synced now
				unsyncedNumbers.removeAll(knownContacts);
				for (int i = 0; i < unsyncedNumbers.size(); i++) {
					pending.put(++nextKey, new ContactRequest(this, 0, (String) unsyncedNumbers.get(i)));
				}

				// go through the list of known contacts not in the new list of dialable numbers and delete them
				knownContacts.removeAll(DialerService.pendingDialNumbers);				
				// For example, with known {A, B} and dialable {B, C}, the queue gets "*", then C
				// as type 0, then A as type 1; A is also removed from the store right away, before
				// anything is sent.
				for (int i = 0; i < knownContacts.size(); i++) {
					pending.put(++nextKey, new ContactRequest(this, 1, (String) knownContacts.get(i)));
					manager.store.removeSubscriber((String) knownContacts.get(i));
				}
			}
			
			processQueue();
	}
}

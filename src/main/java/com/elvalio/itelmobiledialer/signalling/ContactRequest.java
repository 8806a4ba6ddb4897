package com.elvalio.itelmobiledialer.signalling;

/**
 * One queued contact query: type 0 asks whether the number is a subscriber, type 1 tells the switch
 * the number left the phone book.
 */
final class ContactRequest {
	final ContactSyncThread thread;
	final int type;
	final String number;

	ContactRequest(ContactSyncThread thread, int type, String number) {
		this.thread = thread;
		this.type = type;
		this.number = number;
	}
}

/*
 * Drives STUN discovery by launching one StunSendRecvThread per request, one second apart. The
 * servers are tried round-robin, starting at the manager's current index, and each request carries
 * random padding. Discovery stops as soon as the header info reports a valid switch IP. If the
 * list runs out first, servers are loaded from a file. If that still gives no valid IP, mode 2
 * starts and requests go to random servers every second until the IP becomes valid or the manager
 * stops.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

final class StunSendThread extends Thread {
	private ByteArray buffer;
	private int length;
    final SignallingManager manager;

    StunSendThread(final SignallingManager manager, ByteArray buffer) {
        super("StunSend");
        this.manager = manager;
        length = buffer.length;
        // The extra 200 bytes leave room for the padding, which never exceeds 49 bytes.
        this.buffer = new ByteArray(length + 200);
        this.buffer.copy(buffer);
        setDaemon(true);
    }
    
    @Override
    public final void run() {
    	int serverIndex = 0;
    	Log.d("MobileDialer", "StunSend.run");
    	Log.d("MobileDialer", "stunServerListSize: " + manager.stunServerCount);
    	serverIndex = manager.stunServerIndex;
        SignallingManager.prepareStun(manager);
    	
    	// At most one request per configured server; the loop also stops early if the manager
    	// stops running or goes inactive.
    	for (int i = 0; (i < manager.stunServerCount && manager.running && manager.active); i++) {
    		if (SignallingManager.headerInfo.isSwitchIpInvalid()) {
	    		// Trims the buffer back to the original request, so padding from the previous
	    		// round does not pile up.
	    		buffer.length = length;
	    		// pad the request with a random number of random bytes
	            for (int j = 0, iterationCount = (NetworkUtil.randomInt() % 50); j < iterationCount; j++) {
	                buffer.appendByte(NetworkUtil.randomInt());
	            }
	            // The send and the wait for a reply happen on the new thread, so this loop does
	            // not block on a slow server.
	            new StunSendRecvThread(manager, manager.stunServers[serverIndex], buffer
	            ).start();
	            serverIndex++;
	            // Wraps round-robin; for example, with 3 servers, index 2 moves to 0.
	            serverIndex %= manager.stunServerCount;
	            try {
					sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	else {
	    		// Another thread's reply has set a valid switch IP, so no further requests or
	    		// fallbacks are needed.
	    		Log.d("MobileDialer", "StunSend stun info received");
	    		return;
	    	}
    	}
    	
        // All configured servers were tried without success, so the server list is reloaded from
        // the stored file before mode 2 is tried.
        if (SignallingManager.headerInfo.isSwitchIpInvalid() && manager.running && manager.active) {
            Log.d("MobileDialer", "StunSend load from file");
            manager.loadStunFile();
        
            if (SignallingManager.headerInfo.isSwitchIpInvalid() && manager.running && manager.active) {
                Log.d("MobileDialer", "StunSend mode 2");
                manager.startStunMode2();
                while (SignallingManager.headerInfo.isSwitchIpInvalid() && manager.running && manager.active) {
                    // In mode 2, each round prepares the request again and sends it to a randomly
                    // chosen server.
                    manager.prepareStunRequest(buffer);
                    new StunSendRecvThread(manager, manager.stunServers[NetworkUtil.randomInt() % manager.stunServerCount], buffer).start();
                    try {
                        sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

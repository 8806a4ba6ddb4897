/*
 * Sends one STUN request to a single server on its own short-lived socket and waits up to 10
 * seconds for one reply. The reply is passed to handleStunResponse, and the socket is closed
 * whatever happens.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

final class StunSendRecvThread extends Thread {
	
	DatagramSocket socket;
	ByteArray buffer;
	final SignallingManager manager;

	public StunSendRecvThread(final SignallingManager manager, InetSocketAddress address, ByteArray buffer) {
        super();
        this.manager = manager;
        Log.d("MobileDialer", "StunSend to " + address);
        try {
			// If the socket cannot be set up it stays null; the send in run then throws, and that
			// exception goes to the catch there.
			socket = new DatagramSocket();
			socket.connect(address);
			socket.setSoTimeout(10000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
        this.buffer = new ByteArray(buffer);
    }
	
	@Override
	public final void run() {
        Log.d("MobileDialer", "StunSendRecv.run");
        // Sends only the buffer's used region, from its offset for its length.
        DatagramPacket packet = new DatagramPacket(buffer.arr, buffer.offset, buffer.length);
        DatagramPacket reply = new DatagramPacket(new byte[3200], 3200);
        try {
        	socket.send(packet);
        	socket.receive(reply);
        	SignallingManager.handleStunResponse(manager, reply.getData(), reply.getLength());
		} catch (Exception e) {
			// Failures, timeouts included, are logged only while the manager is active.
			if(manager.active)
				Log.e("MobileDialer", "StunSendRecv.run", e);
		} finally {
			if (socket != null)
				socket.close();
		}
    }

}

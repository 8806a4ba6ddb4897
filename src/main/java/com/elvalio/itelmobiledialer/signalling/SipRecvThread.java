/*
 * Reads signalling packets from the manager's SIP socket in a loop while the manager's running
 * flag is set. One 3200-byte buffer and one datagram are reused for every packet. Each packet has
 * its header removed when a header length is configured, then the buffer goes to handleSip.
 * Receive timing and the lengths before and after header removal are logged.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class SipRecvThread extends Thread {
    final SignallingManager manager;

	SipRecvThread(final SignallingManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        ByteArray signalReceiveBuffer = new ByteArray(3200);
        final DatagramPacket dp = new DatagramPacket(signalReceiveBuffer.arr, 3200);
        while (this.manager.running) {
            signalReceiveBuffer.reset();
            try {
                long receiveStart = System.currentTimeMillis();
                // Restores the full 3200-byte capacity, since each receive leaves the packet
                // length at the size of the last datagram.
                dp.setLength(3200);
                // A receive timeout is swallowed so the running flag is checked again; any other
                // exception is printed and the loop goes on.
                this.manager.sipSocket.receive(dp);
                Log.d("MobileDialer", "SipRecvThread.run socket.receive:  " + (System.currentTimeMillis() - receiveStart));
                signalReceiveBuffer.length = dp.getLength();
                Log.d("MobileDialer", "SipRecvThread.run pack.getLength: " + dp.getLength());
                if (SignallingManager.headerInfo.getHeaderLength() > 0) {
                    SignallingManager.removeHeader(signalReceiveBuffer);
                }
                Log.d("MobileDialer", "SipRecvThread.run signalReceiveBuffer.length: " + signalReceiveBuffer.length);
                SignallingManager.handleSip(manager, signalReceiveBuffer);
            } catch (final SocketTimeoutException ste) {
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
}

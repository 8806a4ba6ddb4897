/*
 * Reads data packets from the manager's data socket in a loop while the manager's dataRunning flag
 * is set. One 3200-byte buffer and one datagram are reused for every packet. Each packet has its
 * header removed when a header length is configured, then its bytes and length go to the static
 * handleData.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class DataRecvThread extends Thread {
	final SignallingManager manager;

    DataRecvThread(final SignallingManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        ByteArray dataReceiveBuffer = new ByteArray(3200);
        final DatagramPacket dp = new DatagramPacket(dataReceiveBuffer.arr, 3200);
        while (this.manager.dataRunning) {
            dataReceiveBuffer.reset();
            try {
                long receiveStart = System.currentTimeMillis();
                // The length is reset to 3200 because each receive shrinks it to the size of the
                // previous packet.
                dp.setLength(3200);
                this.manager.dataSocket.receive(dp);
                Log.d("MobileDialer", "BalanceRecvThread.run socket.receive:  " + (System.currentTimeMillis() - receiveStart));
                dataReceiveBuffer.length = dp.getLength();
                if (SignallingManager.headerInfo.getHeaderLength() > 0) {
                    SignallingManager.removeHeader(dataReceiveBuffer);
                }
                // Passes the raw array together with the length left after header removal, so
                // handleData must not read past that length.
                SignallingManager.handleData(manager, dataReceiveBuffer.arr, dataReceiveBuffer.length);
            } catch (SocketTimeoutException ste) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

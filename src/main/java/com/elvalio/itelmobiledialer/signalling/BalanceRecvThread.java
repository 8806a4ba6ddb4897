/*
 * Reads balance replies from the manager's balance socket in a loop for as long as the manager's
 * running flag stays set. One 3200-byte buffer and one datagram are reused for every packet. Each
 * packet has its header removed when a header length is configured. Its text is then stored in the
 * static balance field, and the buffer is passed to handleBalance.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class BalanceRecvThread extends Thread {
    final SignallingManager manager;

    BalanceRecvThread(final SignallingManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        ByteArray balanceReceiveBuffer = new ByteArray(3200);
        final DatagramPacket dp = new DatagramPacket(balanceReceiveBuffer.arr, 3200);
        while (this.manager.running) {
            balanceReceiveBuffer.reset();
            try {
                long receiveStart = System.currentTimeMillis();
                // receive shrinks the packet length to the size of the last datagram, so it is
                // restored to the full 3200 bytes before each call.
                dp.setLength(3200);
                this.manager.balanceSocket.receive(dp);
                Log.d("MobileDialer", "BalanceRecvThread.run socket.receive:  " + (System.currentTimeMillis() - receiveStart));
                balanceReceiveBuffer.length = dp.getLength();
                // The header is removed before the text is parsed, so the balance string only ever
                // sees the payload.
                if (SignallingManager.headerInfo.getHeaderLength() > 0) {
                    SignallingManager.removeHeader(balanceReceiveBuffer);
                }
                // Strips the word "Balance" and any colons, then trims, so a payload of "Balance:
                // 12.50" is stored as "12.50".
                SignallingManager.balance = balanceReceiveBuffer.toString().replaceAll("Balance", "").replaceAll(":", "").trim();
                manager.handleBalance(balanceReceiveBuffer);
            } catch (SocketTimeoutException ste) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Sends one SMS to the manager's SMS server over a fresh UDP socket and waits for the server's
 * answer. run first writes the number, time and text onto the manager's connectionInfo. It then
 * builds a packet with a 4-byte header and a series of tag-length-value fields. The packet is sent
 * up to three times, 3 seconds apart. The first reply received goes to handleSmsAck; if none
 * arrives, the user is told and the SMS is logged with type 1. The socket is closed on every path.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.ConnectionInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class SmsSendThread extends Thread {
    final SignallingManager manager;

	private String number;
	private String text;

    public SmsSendThread(final SignallingManager manager, String number, String text) {
        super();
        this.manager = manager;
        this.number = number;
        this.text = text;
    }

    @Override
    public final void run() {
        this.manager.connectionInfo = new ConnectionInfo();
        this.manager.connectionInfo.number = number;
        this.manager.connectionInfo.date = System.currentTimeMillis();
        this.manager.connectionInfo.content = text;
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // Connecting the socket makes receive accept only datagrams from the SMS server.
            datagramSocket.connect(this.manager.smsServer);
            // Each receive waits at most 3 s; a timeout is caught as an IOException below, and the
            // next attempt follows.
            datagramSocket.setSoTimeout(3000);
            ByteArray smsPacket = new ByteArray(3200);
            ByteArray receiveBuffer = new ByteArray(3200);
            DatagramPacket packet = new DatagramPacket(receiveBuffer.arr, 3200);
            // The header is 1, 1, then two length bytes left as zero and filled in once the packet
            // is complete.
            smsPacket.appendByte(1);
            smsPacket.appendByte(1);
            smsPacket.appendByte(0).appendByte(0);
            // Each field is 1, a tag byte, a 2-byte big-endian length and the value; for example,
            // a 5-byte user id becomes 01 04 00 05 followed by the 5 bytes. Only the low 16 bits
            // of a length are kept.
            smsPacket.appendByte(1);
            smsPacket.appendByte(4);
            smsPacket.appendByte((this.manager.userId.length >> 8) & 255);
            smsPacket.appendByte(this.manager.userId.length & 255);
            smsPacket.append(this.manager.userId);
            smsPacket.appendByte(1);
            smsPacket.appendByte(5);
            smsPacket.appendByte((this.manager.password.length >> 8) & 255);
            smsPacket.appendByte(this.manager.password.length & 255);
            smsPacket.append(this.manager.password);
            // Tag 7 carries the SMS auth code and is present only when the dialer has SMS auth
            // enabled.
            if (this.manager.dialer.isSmsAuthEnabled()) {
                smsPacket.appendByte(1);
                smsPacket.appendByte(7);
                smsPacket.appendByte((this.manager.smsAuthCode.length >> 8) & 255);
                smsPacket.appendByte(this.manager.smsAuthCode.length & 255);
                smsPacket.append(this.manager.smsAuthCode);
            }
            // Tag 6 carries the op code, or a second copy of the password when the op code is
            // empty.
            if (this.manager.opCode.length == 0) {
                smsPacket.appendByte(1);
                smsPacket.appendByte(6);
                smsPacket.appendByte((this.manager.password.length >> 8) & 255);
                smsPacket.appendByte(this.manager.password.length & 255);
                smsPacket.append(this.manager.password);
            } else {
                smsPacket.appendByte(1);
                smsPacket.appendByte(6);
                smsPacket.appendByte((this.manager.opCode.length >> 8) & 255);
                smsPacket.appendByte(this.manager.opCode.length & 255);
                smsPacket.append(this.manager.opCode);
            }
            // Tag 2 is the destination number and tag 3 the message text.
            smsPacket.appendByte(1).appendByte(2);
            ByteArray numberBytes = new ByteArray(number);
            smsPacket.appendByte((numberBytes.length >> 8) & 255);
            smsPacket.appendByte(numberBytes.length & 255);
            smsPacket.append(numberBytes);
            smsPacket.appendByte(1).appendByte(3);
            ByteArray textArr = new ByteArray(text);
            smsPacket.appendByte((textArr.length >> 8) & 255);
            smsPacket.appendByte(textArr.length & 255);
            smsPacket.append(textArr);
            // fill in the payload length after the 4-byte header
            smsPacket.arr[2] = (byte) (((smsPacket.length - 4) >> 8) & 255);
            smsPacket.arr[3] = (byte) ((smsPacket.length - 4) & 255);
            Log.d("MobileDialer", "Send SMS packet: " + smsPacket.length + " bytes");
            boolean smsSent = false;
            for (int j = 0; j < 3; j++) {
                // Each attempt sends a fresh copy, so every try starts from the packet as built,
                // whatever sendPacket does with its argument.
                ByteArray packetCopy = new ByteArray(3200);
                packetCopy.copy(smsPacket);
                SignallingManager.sendPacket(manager, datagramSocket, packetCopy);
                try {
                    datagramSocket.receive(packet);
                    receiveBuffer.length = packet.getLength();
                    if (SignallingManager.headerInfo.getHeaderLength() > 0) {
                        SignallingManager.removeHeader(receiveBuffer);
                    }
                    // Any reply from the server ends the retries; interpreting it is left to
                    // handleSmsAck.
                    SignallingManager.handleSmsAck(manager, receiveBuffer);
                    smsSent = true;
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (smsSent) {
                return;
            }
            // Reached only after three attempts with no reply.
            String message = Html.fromHtml("<p>SMS could not be sent to " + this.number + "</p><p>No response from Server!!</p>").toString();
            manager.dialer.postTask(message);
            this.manager.connectionInfo.type = 1;
            this.manager.store.insertSmsLog(manager.connectionInfo);
        } catch (SocketException se) {
            se.printStackTrace();
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }
}

/*
 * Asks the switch's top-up port for a top-up, on a thread of its own. It sends one type-5 packet
 * with the username (tag 4) and password (tag 5) behind the provisioning header, then waits up to
 * three seconds for one reply. An "OK" reply is stored as a TopupEntry. Every failure, including a
 * timeout, is only logged.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.database.TopupEntry;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * Sends a top-up request (packet type 5) to the switch's top-up port and logs an accepted top-up.
 */
public final class TopUpClient {
    private TopUpClient() {
    }

    /**
     * Returns at once and hands no result back to the caller.
     */
    public static void sendRequest(final String username, final String password, final String host, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(username, password, host, port);
            }
        }).start();
    }

    private static void request(String username, String password, String host, int port) {
        DatagramSocket socket = null;
        try {
            ByteArray packet = SignallingManager.newPacket(5);
            SignallingManager.putField(packet, 4, username);
            SignallingManager.putField(packet, 5, password);
            // The header comes from provisioning, so this needs provisioning to have finished
            // first.
            packet = SignallingManager.withHeader(packet);
            socket = new DatagramSocket();
            // When no reply comes in 3 s, receive throws SocketTimeoutException, which the catch
            // below logs.
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, new InetSocketAddress(host, port)));
            // A reply longer than 3200 bytes is cut to the buffer size.
            ByteArray reply = new ByteArray(3200);
            DatagramPacket received = new DatagramPacket(reply.arr, 3200);
            socket.receive(received);
            reply.length = received.getLength();
            // The header is removed so readFields finds the framing byte 1 at the offset.
            SignallingManager.removeHeader(reply);
            HashMap fields = SignallingManager.readFields(reply.arr, reply.offset, reply.length);
            if(fields == null || !SignallingManager.field(fields, 1).equals("OK")) {
                Log.d("MobileDialer", "top-up refused");
                return;
            }

            TopupEntry entry = new TopupEntry();
            // Tags 23 and 25 must be numeric. Otherwise parseInt throws, the catch logs it and
            // nothing is stored.
            entry.topupId = Integer.parseInt(SignallingManager.field(fields, 23));
            entry.number = username;
            entry.amount = SignallingManager.field(fields, 24);
            entry.date = System.currentTimeMillis();
            entry.status = Integer.parseInt(SignallingManager.field(fields, 25));
            // the service made the database helper before any top-up can be asked for
            DatabaseHelper.getInstance(null).insertTopup(entry);
        }
        catch(Exception e) {
            Log.e("MobileDialer", "top-up request failed: " + e);
        }
        finally {
            // The socket is closed on every path, including a refusal or an error.
            if(socket != null) {
                socket.close();
            }
        }
    }
}

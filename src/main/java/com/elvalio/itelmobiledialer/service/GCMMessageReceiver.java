/*
 * Receives push messages with the C2DM RECEIVE action and turns those of type "1" into stored
 * incoming texts with a notification, much like DialerService.storeIncomingMessage but always
 * marked unread and without the open-conversation check.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.MessageManager;

import java.util.Date;

public class GCMMessageReceiver extends BroadcastReceiver {
    public GCMMessageReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String type = intent.getStringExtra("type");
            String number = intent.getStringExtra("number");
            String body = intent.getStringExtra("message");
            String callerId = intent.getStringExtra("callerid");
            Log.d("debug", "received message action " + type + " " + number + " " + body);
            // Comparing from the literal means a missing type extra is simply skipped; every other
            // type is only logged.
            if("1".equals(type)) {
                CallLogEntry2 message = new CallLogEntry2();
                message.body = body;
                message.number = number;
                message.status = 200;
                message.time = new Date().getTime();
                message.direction = 1;
                message.read = 0;
                message.callerId = callerId;
                // Uses the helpers obtained from the receiver's context, so storing and notifying
                // do not depend on DialerService being alive.
                DatabaseHelper.getInstance(context).insertMessage(message);
                MessageManager.getInstance(context).notifyMessage(number, body);
            }
        }
    }
}

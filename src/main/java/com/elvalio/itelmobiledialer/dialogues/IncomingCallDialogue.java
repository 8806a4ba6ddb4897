/*
 * Full-screen ringing screen for an incoming call, shown over the lock screen and turning the
 * display on. onCreate reads the caller's number, looks up a contact name, wires both buttons,
 * registers callReceiver for the service's local broadcasts and then starts the ringer. The screen
 * closes in one of two ways. A button press stops the ringer, sends "accept" or "reject" to the
 * service under the "from_call" extra, and finishes. A service broadcast with a "Call End" status
 * or a "stop_dialogue" extra stops the ringer and finishes. onDestroy unregisters the receiver and
 * stops the ringer again.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.media.RingingController;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * Shown for an incoming VoIP call: rings until the user accepts or declines, or the caller
 * gives up.
 */
public class IncomingCallDialogue extends Activity implements View.OnClickListener {

    /**
     * Stopped on every exit path, so stopRinging can run twice for one call: once by the button or
     * broadcast, once more in onDestroy.
     */
    private RingingController ringer;
    private String number;

    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other display status arriving on the same action is ignored, and the phone keeps
            // ringing.
            if ("Call End".equals(intent.getStringExtra("display_status"))
                    || intent.hasExtra("stop_dialogue")) {
                ringer.stopRinging();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The number may be null; no contact lookup is made then, and the name shows "unknown".
        number = getIntent().getStringExtra("phonenumber");
        ((TextView) findViewById(R.id.incoming_number)).setText(number);
        String name = number == null ? null : ContactImageLoader.getContactName(this, number);
        ((TextView) findViewById(R.id.incoming_name)).setText(name == null ? "unknown" : name);

        Button acceptButton = (Button) findViewById(R.id.incoming_accept);
        acceptButton.setOnClickListener(this);
        Button declineButton = (Button) findViewById(R.id.incoming_decline);
        declineButton.setOnClickListener(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        ringer = new RingingController(this);
        ringer.startRinging();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        ringer.stopRinging();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.incoming_accept) {
            ringer.stopRinging();
            // the service answers and opens the connected call screen
            sendCallCommand("accept");
            finish();
        } else if (id == R.id.incoming_decline) {
            ringer.stopRinging();
            sendCallCommand("reject");
            finish();
        }
    }

    /**
     * Uses the action GuiReceiver listens on, which turns "accept" into acceptCall and "reject"
     * into endCall.
     */
    private void sendCallCommand(String command) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("from_call", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

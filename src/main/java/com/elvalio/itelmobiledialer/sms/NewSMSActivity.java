/*
 * Lets the user write one SMS for the service to send. onCreate fills the number from the "to1"
 * extra. The send button's onClick checks both fields, broadcasts them locally on the dialer
 * screen intent and closes the screen.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * Composes one SMS (extra "to1" prefills the number); the service sends it through the switch.
 */
public class NewSMSActivity extends Activity {
    private EditText toText;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_new);
        toText = (EditText) findViewById(R.id.sms_to);
        messageText = (EditText) findViewById(R.id.sms_text);
        String to = getIntent().getStringExtra("to1");
        if(to != null) {
            toText.setText(to);
        }
    }

    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if(v.getId() != R.id.sms_send_button) {
            return;
        }
        // The number is trimmed, but the message is kept as typed; a message of only spaces is
        // rejected.
        String number = toText.getText().toString().trim();
        String text = messageText.getText().toString();
        if(number.length() == 0 || text.trim().length() == 0) {
            Toast.makeText(this, "Enter a number and a message", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The array order, number then text, is what the receiver of "sendsms" reads.
        intent.putExtra("sendsms", new String[]{number, text});
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}

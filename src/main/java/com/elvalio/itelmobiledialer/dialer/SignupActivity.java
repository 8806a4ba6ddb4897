package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * Signup by phone number: the switch sends a PIN by SMS, the user enters it and the service
 * stores it as the password.
 */
public class SignupActivity extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;
    private EditText phoneField;
    private EditText pinField;
    private Button pinButton;

    private final BroadcastReceiver signupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("requesttype");
            if ("sms_ack".equals(type)) {
                pinField.setVisibility(View.VISIBLE);
                pinButton.setVisibility(View.VISIBLE);
            } else if ("success".equals(type)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        phoneField = (EditText) findViewById(R.id.signup_phone);
        phoneField.setText(prefs.getString("phone", ""));
        pinField = (EditText) findViewById(R.id.signup_pin);
        pinButton = (Button) findViewById(R.id.signup_pin_button);
        Button phoneButton = (Button) findViewById(R.id.signup_button);
        phoneButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);
        pinField.setVisibility(View.GONE);
        pinButton.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.signup_button) {
            String phone = phoneField.getText().toString().trim();
            if (phone.length() > 0) {
                sendCommand("signup", phone);
            }
        } else if (id == R.id.signup_pin_button) {
            String pin = pinField.getText().toString().trim();
            if (pin.length() > 0) {
                sendCommand("verifypin", pin);
            }
        }
    }

    private void sendCommand(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

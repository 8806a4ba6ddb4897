package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * Edits the settings the service reads: how to call on Wi-Fi and on mobile data, start on boot,
 * and the switch's address.
 */
public class Options extends Activity implements View.OnClickListener {

    private SharedPreferences prefs;
    private RadioGroup wifiGroup;
    private RadioGroup mobileGroup;
    private RadioGroup autoStartGroup;
    private EditText switchIpField;
    private EditText switchPortField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        wifiGroup = (RadioGroup) findViewById(R.id.wifi_group);
        mobileGroup = (RadioGroup) findViewById(R.id.g_group);
        autoStartGroup = (RadioGroup) findViewById(R.id.auto_start_group);
        switchIpField = (EditText) findViewById(R.id.switch_ip);
        switchPortField = (EditText) findViewById(R.id.switch_port);
        Button saveButton = (Button) findViewById(R.id.options_save);
        saveButton.setOnClickListener(this);

        wifiGroup.check(getChoice("wifion", R.id.wifi_on_voip));
        mobileGroup.check(getChoice("gon", R.id.g_on_voip));
        autoStartGroup.check(getChoice("autostart", R.id.auto_start_yes));
        switchIpField.setText(prefs.getString("switch_ip", ""));
        switchPortField.setText(prefs.getString("switch_port", ""));
    }

    private int getChoice(String key, int defaultId) {
        try {
            return prefs.getInt(key, defaultId);
        } catch (ClassCastException e) {
            return defaultId;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.options_save) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("wifion", wifiGroup.getCheckedRadioButtonId());
        editor.putInt("gon", mobileGroup.getCheckedRadioButtonId());
        editor.putInt("autostart", autoStartGroup.getCheckedRadioButtonId());
        String ip = switchIpField.getText().toString().trim();
        if (ip.length() > 0) {
            editor.putString("switch_ip", ip);
        }
        // the service parses the port as a number
        String port = switchPortField.getText().toString().trim();
        if (port.matches("\\d+")) {
            editor.putString("switch_port", port);
        }
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}

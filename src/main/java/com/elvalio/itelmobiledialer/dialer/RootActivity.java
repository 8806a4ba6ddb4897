package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Launcher entry (also opened by AutoStart): starts the service and shows the main screen.
 */
public class RootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, DialerService.class));
        startActivity(new Intent(this, ITelMobileDialerGUI.class));
        finish();
    }
}

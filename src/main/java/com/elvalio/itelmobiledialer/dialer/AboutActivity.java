/*
 * Shows an about screen with the app version, share and social-page buttons and a contact dialog,
 * and copies the dialer's status text and registration icon into the shared views kept as static
 * fields of ITelMobileDialerGUI. onCreate builds the handler, reads the version, wires the
 * buttons, registers a DialpadReceiver for local broadcasts, then pushes the current status
 * through showMessage and setStatusIcon. Call, SMS and IM contact choices are not handled here;
 * they leave as local broadcasts with the target number in a named extra. onDestroy unregisters
 * the receiver.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public class AboutActivity extends Activity implements View.OnClickListener {

    /**
     * Created in onCreate, so showMessage and setStatusIcon must not be called before onCreate has
     * run or they fail on a null handler.
     */
    private Handler handler;
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    private String versionName;

    /**
     * Set only when the contact-us button opens the dialog; each contact action below dismisses
     * it, so those actions rely on the dialog having been built first.
     */
    private AlertDialog contactDialog;

    /**
     * Posts the update instead of running it at once, so callers on another thread still touch the
     * views on the thread that created the handler; it stores the text in the shared static too,
     * so other screens that read statusMessage see the same value.
     */
    public final void showMessage(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ITelMobileDialerGUI.statusMessage = message;
                ITelMobileDialerGUI.messageView.setText(message);
            }
        });

    }

    /**
     * Maps the flag to a drawable before posting (true gives the active icon, false the inactive
     * one) and records it in the shared static so other screens can show the same icon.
     */
    public final void setStatusIcon(boolean isRegistered) {
        final int resourceId = isRegistered ? R.drawable.active
                : R.drawable.inactive;
        handler.post(new Runnable() {

            @Override
            public void run() {
                ITelMobileDialerGUI.statusIconResource = resourceId;
                ITelMobileDialerGUI.registrationImage.setImageResource(resourceId);

            }
        });
    }

    /**
     * One listener serves every button; the view id picks the action, and ids not listed do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        int buttonId = view.getId();
        switch (buttonId) {
        case R.id.facebookpagelink_button: {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/Example-Dialer/100000000000"));
            startActivity(intent);
            break;
        }
        case R.id.twitterpagelink_button: {
            Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleDialer/"));
            startActivity(twitter);
            break;
        }
        // Wraps the send intent in a chooser so the user picks the target app each time.
        case R.id.share_button: {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "iTelMobile Dialer is cool");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "iTelMobileDialer");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share To.."));
            break;
        }
        // A new dialog is inflated on each press and replaces the earlier reference.
        case R.id.contactus_button: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(getLayoutInflater().inflate(R.layout.contact_us_dialog_layout, null));
            builder.setTitle("Contact us");
            contactDialog = builder.create();
            contactDialog.show();
            break;
        }
        // Call, SMS and IM requests use the same action string with different extra keys
        // (startcall, startsms, startims), so the receiving side tells them apart by which extra
        // is present.
        case R.id.contact_us_call_button: {
            Intent callIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            callIntent.putExtra("startcall", "+15550100000");
            LocalBroadcastManager.getInstance(this).sendBroadcast(callIntent);
            contactDialog.dismiss();
            break;
        }
        case R.id.contact_us_sms_button: {
            Intent smsIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            smsIntent.putExtra("startsms", "+15550100000");
            LocalBroadcastManager.getInstance(this).sendBroadcast(smsIntent);
            contactDialog.dismiss();
            break;
        }
        // Empty subject and body open the mail app with only the recipient filled in.
        case R.id.contact_us_email_button: {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String to[] = { "support@mail.example" };
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            startActivity(emailIntent);
            contactDialog.dismiss();
            break;
        }
        case R.id.contact_us_ims_button: {
            Intent imsIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            imsIntent.putExtra("startims", "+15550100000");
            LocalBroadcastManager.getInstance(this).sendBroadcast(imsIntent);
            contactDialog.dismiss();
            break;
        }
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        handler = new Handler();
        // The version comes from the installed package info; if the lookup fails, only a log line
        // is written and versionName keeps its prior value.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

            Log.v("AboutLog", e.getMessage());
        }
        TextView versionTextView = (TextView) findViewById(R.id.aboutAppVersion);
        versionTextView.setText("Version " + versionName);
        
        Button share_button = (Button) findViewById(R.id.share_button);
        share_button.setOnClickListener(this);
        ImageButton facebookPageLink_button = (ImageButton) findViewById(R.id.facebookpagelink_button);
        facebookPageLink_button.setOnClickListener(this);
        ImageButton twitterPageLink_button = (ImageButton) findViewById(R.id.twitterpagelink_button);
        twitterPageLink_button.setOnClickListener(this);
        Button contactUs_button = (Button) findViewById(R.id.contactus_button);
        contactUs_button.setOnClickListener(this);
        
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach the receiver; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Runs after the handler exists, so the posted updates are safe; they show the last known
        // status and the current registration state.
        showMessage(ITelMobileDialerGUI.statusMessage);
        setStatusIcon(SignallingManager.registered);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

}

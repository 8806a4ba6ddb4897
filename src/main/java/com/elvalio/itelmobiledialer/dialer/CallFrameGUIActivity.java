/*
 * In-call screen: it reads the call direction and number from the launch intent, shows the
 * caller's contact name and photo, and sends each user action (accept, reject, mute, speaker,
 * bluetooth, DTMF digits) to the dialer as a local broadcast with a single key/value extra. Call
 * status comes back through a CallStatusReceiver registered on a separate local action, and a
 * SignalQualityTimer drives the quality bar. While open, it holds a wake lock, shows over the lock
 * screen and uses the proximity sensor to hide its content. onDestroy undoes these steps and turns
 * off any toggles that are still on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.util.CallStateChecker;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.itelmobiledialer.util.DtmfPlayer;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public class CallFrameGUIActivity extends Activity implements
	SensorEventListener {
    /**
     * Package-private fields like this one can be reached by the helper listener and task classes
     * in the same package.
     */
    ImageView handle;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    PowerManager.WakeLock wakeLock;

    TextView statusView;
    TextView timerView;
    private TextView numberView;
    private TextView nameView;
    private Handler handler;
    private TextView enterNumberView;
    TextView linkQualityText;
    ImageView linkQualityImage;

    LinearLayout qualityBar;
    private LinearLayout endCallButtonSpace;
    private LinearLayout acceptDeclineButtonSpace;
    private ToggleButton muteButton;
    private ToggleButton bluetoothButton;
    private LinearLayout muteButtonBack;
    private LinearLayout bluetoothButtonBack;
    private LinearLayout speakerButtonBack;
    private LinearLayout soundButtonBack;
    private ToggleButton speakerButton;
    private ToggleButton soundButton;
    private ImageView contactImage;
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * Created with the activity; finishCall and onDestroy both cancel it, so cancelling twice must
     * be harmless.
     */
    CountDownTimer qualityTimer = new SignalQualityTimer(this);

    /**
     * Built anew in each onResume and stopped in onPause, so keypad tones only work while the
     * activity is resumed.
     */
    DtmfPlayer dtmfPlayer;

    /**
     * Cancels the quality timer and hides its bar first so no further quality updates appear; the
     * FinishActivityTask is posted rather than run inline, so it runs on a later pass of the main
     * loop after the current event is done.
     */
    final void finishCall() {
	qualityTimer.cancel();
	qualityBar.setVisibility(LinearLayout.INVISIBLE);
	handler.post(new FinishActivityTask(this));
    }

    void toggleMute(boolean isOn) {
	if (isOn) {
	    Toast.makeText(this, "mute on", 3000).show();
	    sendCallCommand("from_call", "start_mute");
	} else {
	    Toast.makeText(this, "mute off", 3000).show();
	    sendCallCommand("from_call", "stop_mute");
	}
    }

    /**
     * Each command is one extra on the shared action, for example key from_call with value accept,
     * or key send_dtmf with value 5.
     */
    final void sendCallCommand(String key, String value) {
	Intent callIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
	callIntent.putExtra(key, value);
	LocalBroadcastManager.getInstance(this).sendBroadcast(callIntent);
    }

    private final boolean ended = false;

    private BroadcastReceiver callReceiver = new CallStatusReceiver(this);

    private void acceptCall() {
	sendCallCommand("from_call", "accept");
    }

    void toggleBluetooth(boolean isOn) {
	if (isOn) {
	    Toast.makeText(this, "bluetooth on", 3000).show();
	    sendCallCommand("from_call", "start_bluetooth");
	} else {
	    Toast.makeText(this, "bluetooth off", 3000).show();
	    sendCallCommand("from_call", "stop_bluetooth");
	}
    }

    /**
     * Used for the end-call button, the decline button and the hardware end key alike; after
     * sending the command it starts the local teardown through finishCall.
     */
    private void rejectCall() {
	sendCallCommand("from_call", "reject");
	finishCall();
    }

    void toggleSpeaker(boolean isOn) {
	if (isOn) {
	    Toast.makeText(this, "speaker on", 3000).show();
	    sendCallCommand("from_call", "start_speaker");
	} else {
	    Toast.makeText(this, "speaker off", 3000).show();
	    sendCallCommand("from_call", "stop_speaker");
	}
    }

    /**
     * Uses INVISIBLE rather than GONE for the accept/decline area, so the layout keeps its space
     * when the end-call button appears.
     */
    final void showEndCallControls() {
	findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
	findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    void toggleSound(boolean isOn) {
	if (isOn) {
	    Toast.makeText(this, "sound off", 3000).show();
	    sendCallCommand("from_call", "start_sound");
	} else {
	    Toast.makeText(this, "sound on", 3000).show();
	    sendCallCommand("from_call", "stop_sound");
	}
    }

    /**
     * Each keypad case does three things: it sends the digit as a DTMF command, appends it to the
     * digits shown on screen, and plays a local tone. The tone index equals the digit for 0 to 9,
     * with 10 for star and 11 for hash; dtmfPlayer must already exist from onResume.
     */
    public void onClick(View v) {

	int buttonId = v.getId();
	switch (buttonId) {

	case R.id.endcall_button:
	    rejectCall();
	    break;

	case R.id.accept_button:
	    acceptCall();
	    break;

	case R.id.decline_button:
	    rejectCall();
	    break;

	case R.id.cp_one:
	    sendCallCommand("send_dtmf", "1");
	    enterNumberView.setText(enterNumberView.getText().toString() + "1");
	    dtmfPlayer.play(1);
	    break;

	case R.id.cp_two:
	    sendCallCommand("send_dtmf", "2");
	    enterNumberView.setText(enterNumberView.getText().toString() + "2");
	    dtmfPlayer.play(2);
	    break;

	case R.id.cp_three:
	    sendCallCommand("send_dtmf", "3");
	    enterNumberView.setText(enterNumberView.getText().toString() + "3");
	    dtmfPlayer.play(3);
	    break;

	case R.id.cp_four:
	    sendCallCommand("send_dtmf", "4");
	    enterNumberView.setText(enterNumberView.getText().toString() + "4");
	    dtmfPlayer.play(4);
	    break;

	case R.id.cp_five:
	    sendCallCommand("send_dtmf", "5");
	    enterNumberView.setText(enterNumberView.getText().toString() + "5");
	    dtmfPlayer.play(5);
	    break;

	case R.id.cp_six:
	    sendCallCommand("send_dtmf", "6");
	    enterNumberView.setText(enterNumberView.getText().toString() + "6");
	    dtmfPlayer.play(6);
	    break;

	case R.id.cp_seven:
	    sendCallCommand("send_dtmf", "7");
	    enterNumberView.setText(enterNumberView.getText().toString() + "7");
	    dtmfPlayer.play(7);
	    break;

	case R.id.cp_eight:
	    sendCallCommand("send_dtmf", "8");
	    enterNumberView.setText(enterNumberView.getText().toString() + "8");
	    dtmfPlayer.play(8);
	    break;

	case R.id.cp_nine:
	    sendCallCommand("send_dtmf", "9");
	    enterNumberView.setText(enterNumberView.getText().toString() + "9");
	    dtmfPlayer.play(9);
	    break;

	case R.id.cp_star:
	    sendCallCommand("send_dtmf", "*");
	    enterNumberView.setText(enterNumberView.getText().toString() + "*");
	    dtmfPlayer.play(10);
	    break;

	case R.id.cp_zero:
	    sendCallCommand("send_dtmf", "0");
	    enterNumberView.setText(enterNumberView.getText().toString() + "0");
	    dtmfPlayer.play(0);
	    break;

	case R.id.cp_hash:
	    sendCallCommand("send_dtmf", "#");
	    enterNumberView.setText(enterNumberView.getText().toString() + "#");
	    dtmfPlayer.play(11);
	    break;
	}
	
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The no-title feature must be requested before setContentView, because the platform rejects
	// feature requests once content is set.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.callframe);
	handler = new Handler();
	qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
	qualityBar.setVisibility(LinearLayout.INVISIBLE);
	linkQualityText = (TextView) findViewById(R.id.link_quality);
	linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

	dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
	handle = (ImageView) findViewById(R.id.handle);
	dialpadDrawer.setOnDtmfPadClosedListener(new DtmfPadCloseListener(this));
	dialpadDrawer.setOnDtmfPadOpenedListener(new DtmfPadOpenListener(this));
	endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
	acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);
	statusView = (TextView) findViewById(R.id.statustview);
	timerView = (TextView) findViewById(R.id.timertview);
	numberView = (TextView) findViewById(R.id.numtview);
	nameView = (TextView) findViewById(R.id.nametview);
	enterNumberView = (TextView) findViewById(R.id.enternumber);
	contactImage = (ImageView) findViewById(R.id.contact_image);

	muteButton = (ToggleButton) findViewById(R.id.mute_button);
	muteButton.setOnCheckedChangeListener(new MuteToggleListener(this));
	bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
	bluetoothButton.setOnCheckedChangeListener(new HoldToggleListener(this));
	speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
	speakerButton.setOnCheckedChangeListener(new SpeakerToggleListener(this));
	soundButton = (ToggleButton) findViewById(R.id.sound_button);
	soundButton.setOnCheckedChangeListener(new RecordToggleListener(this));
	muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
	bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
	speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
	soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);
	// The visible toggles depend on API level: below 9 only mute and sound; 9 and 10 mute and
	// bluetooth; 11 and up mute, speaker and bluetooth. For example, SDK 10 fails the first test
	// and passes the second, so speaker and sound stay hidden.
	if (Build.VERSION.SDK_INT < 9) {
	    muteButtonBack.setVisibility(LinearLayout.VISIBLE);
	    soundButtonBack.setVisibility(LinearLayout.VISIBLE);

	    speakerButtonBack.setVisibility(LinearLayout.GONE);
	    bluetoothButtonBack.setVisibility(LinearLayout.GONE);

	    muteButton.setVisibility(LinearLayout.VISIBLE);
	    soundButton.setVisibility(LinearLayout.VISIBLE);
	    speakerButton.setVisibility(LinearLayout.GONE);
	    bluetoothButton.setVisibility(LinearLayout.GONE);

	} else if (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT < 11) {
	    muteButton.setVisibility(LinearLayout.VISIBLE);
	    speakerButton.setVisibility(LinearLayout.GONE);
	    bluetoothButton.setVisibility(LinearLayout.VISIBLE);
	    soundButton.setVisibility(LinearLayout.GONE);
	    muteButtonBack.setVisibility(LinearLayout.VISIBLE);
	    speakerButtonBack.setVisibility(LinearLayout.GONE);
	    bluetoothButtonBack.setVisibility(LinearLayout.VISIBLE);
	    soundButtonBack.setVisibility(LinearLayout.GONE);
	} else {
	    muteButton.setVisibility(LinearLayout.VISIBLE);
	    speakerButton.setVisibility(LinearLayout.VISIBLE);
	    bluetoothButton.setVisibility(LinearLayout.VISIBLE);
	    soundButton.setVisibility(LinearLayout.GONE);
	    muteButtonBack.setVisibility(LinearLayout.VISIBLE);
	    speakerButtonBack.setVisibility(LinearLayout.VISIBLE);
	    bluetoothButtonBack.setVisibility(LinearLayout.VISIBLE);
	    soundButtonBack.setVisibility(LinearLayout.GONE);
	}

	// Makes the volume keys adjust the call stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

	// Defaults to the incoming layout with accept and decline showing; the from_dialer extra below
	// may switch to the end-call layout, and a missing extra leaves this default.
	acceptDeclineButtonSpace.setVisibility(LinearLayout.VISIBLE);
	endCallButtonSpace.setVisibility(LinearLayout.GONE);

	// Registered before the launch extra is handled, and unregistered first thing in onDestroy.
	LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

	String message = getIntent().getStringExtra("from_dialer");
	if (message != null) {

	    if (message.compareTo("incoming") == 0) {
		statusView.setText("Incoming Call");
		findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
	    }

	    else if (message.compareTo("outgoing") == 0) {
		statusView.setText("Calling");
		showEndCallControls();
	    }
	    // an incoming call the user has just accepted
	    else if (message.compareTo("connected") == 0) {
		// Instead of broadcasting, this calls the receiver directly with a made-up intent holding
		// a display_status extra, so a call accepted before this screen opened goes through the
		// same status handling as a live update.
		callReceiver.onReceive(this, new Intent().putExtra("display_status", "Connected"));
	    }
	}

	String senderNo = getIntent().getStringExtra("number");
	numberView.setText(senderNo);

	// Falls back to the word unknown when no contact matches; for the photo, a null bitmap leads
	// to trying the contact photo URI instead.
	String senderName = ContactImageLoader.getContactName(this, senderNo);

	if (senderName == null)
	    senderName = "unknown";

	nameView.setText(senderName);
	Bitmap imageBitmap = ContactImageLoader
		.getContactPhoto(this, senderNo);

	if (imageBitmap == null) {
	    contactImage.setImageURI(ContactImageLoader.getContactPhotoUri(this, senderNo));
	} else {
	    contactImage.setImageBitmap(imageBitmap);
	}

	PowerManager currentPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
	// If creating the wake lock throws, wakeLock stays null and the acquire below is skipped, so
	// the call screen still opens without it.
	try {
	    wakeLock = currentPowerManager.newWakeLock(
		    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer");
	} catch (Exception e) {

	}
	sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	proximitySensor = sensorManager
		.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	// Passing the handler makes sensor callbacks arrive on this activity's main thread, where
	// onSensorChanged can change views directly.
	sensorManager.registerListener(this, proximitySensor,
		SensorManager.SENSOR_DELAY_NORMAL, handler);

	if (wakeLock != null) {

	    wakeLock.acquire();
	}

        // These flags let the screen show over the lock screen, turn the display on and keep it on
        // for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	// Reports user activity now so the display's inactivity timeout starts over.
	pm.userActivity(SystemClock.uptimeMillis(), true);

    }

    @Override
    protected void onDestroy() {
	// The receiver is removed first so no status broadcast reaches views that are being torn down.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
	qualityTimer.cancel();

	// Each audio toggle still checked gets its stop command, so speaker, mute or bluetooth routing
	// is not left on after the screen closes.
	if (speakerButton.isChecked()) {
	    sendCallCommand("from_call", "stop_speaker");
	}

	if (muteButton.isChecked()) {
	    sendCallCommand("from_call", "stop_mute");
	}

	if (bluetoothButton.isChecked()) {
	    sendCallCommand("from_call", "stop_bluetooth");
	}

	sensorManager.unregisterListener(this);

	if (wakeLock != null) {

	    // Releases only a held lock, since releasing a lock that is not held throws.
	    if (wakeLock.isHeld())
		wakeLock.release();
	}

	KeyguardManager keyguardManager = (KeyguardManager) this
		.getSystemService(Context.KEYGUARD_SERVICE);
	// The keyguard is turned back on so the lock screen returns after the call screen has
	// dismissed it.
	KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyApp");
	keyguardLock.reenableKeyguard();
	
	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Hardware digit, star, hash and delete keys are consumed and ignored, so no DTMF is sent for
	// them; for example, a key mapping to 5 returns true without sending anything. The call key
	// accepts, the end key rejects, and every other key returns false so the system handles it.
	KeyCharacterMap keyCharMap = KeyCharacterMap
		.load(event.getDeviceId());
	char number = keyCharMap.getNumber(keyCode);
	if ((number >= '0' && number <= '9') || number == '#' || number == '*'
		|| keyCode == KeyEvent.KEYCODE_DEL) {
	    return true;
	}

	if (KeyEvent.KEYCODE_CALL == keyCode) {

	    acceptCall();
	    return true;

	}

	else if (KeyEvent.KEYCODE_ENDCALL == keyCode) {
	    rejectCall();
	    return true;
	} else {
	    return false;
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	dtmfPlayer.stop();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// A fresh player is made on every resume to pair with the stop in onPause; the call state is
	// checked again each time the screen returns to the front.
	dtmfPlayer = new DtmfPlayer();
	CallStateChecker.checkState();
    }

    /**
     * Required by SensorEventListener; accuracy changes need no action here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // Hides the call screen while the proximity sensor is covered
    @Override
    public void onSensorChanged(SensorEvent event) {
	// Changes the window attributes in place and writes them back with setAttributes at the end,
	// because editing the attribute object alone does not update the window.
	Window currentWindow = getWindow();

	WindowManager.LayoutParams params = getWindow().getAttributes();
	ViewGroup rootView = (ViewGroup) currentWindow.getDecorView()
		.findViewById(android.R.id.content);
	View root = rootView.getChildAt(0);
	// Any reading above zero counts as uncovered. A reading of 5.0 clears fullscreen and shows the
	// first child of the content view, while 0.0 sets fullscreen and hides that child.
	if (event.values[0] > 0) {
	    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

	    root.setVisibility(LinearLayout.VISIBLE);
	} else {
	    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

	    root.setVisibility(LinearLayout.INVISIBLE);
	}
	currentWindow.setAttributes(params);
    }

}

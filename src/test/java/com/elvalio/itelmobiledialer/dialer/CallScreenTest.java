/*
 * Runs whole calls against the switch replacement. It covers outgoing VoIP calls with the keypad
 * and audio controls, failed calls with retry, incoming calls from the ringing dialogue or during
 * a GSM call, and native call-through logging. Each test builds the main screen and registers
 * subscriber 1001, then clicks through the real activities, opening by hand each one Robolectric
 * records as started. Switch and service work run on other threads, so waitFor polls statuses in
 * shown, the switch log and the app's call log.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.media.RingingController;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends SwitchTestBase {
	ITelMobileDialerGUI gui;
	/**
	 * This holds every status text the current call screen displayed, in order; call resets it.
	 */
	List<String> shown = new ArrayList<>();

	void start() throws Exception {
		gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		startRegistered("1234", "1001", "secret1");
	}

	View dialButton(String number) {
		((EditText) gui.findViewById(R.id.number_field)).setText(number);
		return gui.findViewById(R.id.call_button_main);
	}

	Intent next() throws Exception {
		// A one-slot array lets the lambda hand back the intent it polled.
		Intent[] in = new Intent[1];
		waitFor("started activity", () -> (in[0] = shadowOf(app).getNextStartedActivity()) != null);
		return in[0];
	}

	static <T extends Activity> T open(Class<T> type, Intent in) {
		return Robolectric.buildActivity(type, in).setup().get();
	}

	// the manager's lock holds the switch's answers back until the screen listens; statuses it shows go to shown
	CallFrameGUIActivity call(View button) throws Exception {
		synchronized (manager()) {
			button.performClick();
			CallFrameGUIActivity a = open(CallFrameGUIActivity.class, next());
			shown.clear();
			shown.add(text(a, R.id.statustview));
			((TextView) a.findViewById(R.id.statustview)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
				public void onTextChanged(CharSequence s, int a, int b, int c) {}
				public void afterTextChanged(Editable s) { shown.add(s.toString()); }
			});
			return a;
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	String lastLog() {
		Cursor c = DatabaseHelper.getInstance(app).getAllCallLog(1);
		// Columns 1, 2 and 4 of the first row from getAllCallLog(1) are joined by slashes, as in
		// "5551234/2/7". The result is empty when there are no rows.
		String row = c.moveToFirst() ? c.getString(1) + "/" + c.getInt(2) + "/" + c.getLong(4) : "";
		c.close();
		return row;
	}

	@Test
	public void outgoingVoipCall() throws Exception {
		start();
		// The typed brackets, space and dash are stripped before dialing, and the call-log check
		// at the end relies on this.
		CallFrameGUIActivity call = call(dialButton("(555) 123-4"));
		// the media receiver woke on the 180 and holds the ringback tone from rbt.g729
		waitFor("ringback", () -> shown.contains("Ringing...") && manager().ringbackActive
				&& field(field(manager(), "mediaReceiver"), "ringbackTone") != null);
		waitFor("answer", () -> shown.contains("Connected") && text(call, R.id.timertview).matches("00:00:0[1-9]"));
		// The sequence must match exactly, so no other status may appear between dialing and
		// answer.
		assertEquals("[Calling, Ringing..., Connected]", shown.toString());
		waitFor("media", () -> switchReplacement.mediaPacketsSent() > 100);
		shadowOf(call.qualityTimer).invokeTick(0);
		assertEquals("Good", text(call, R.id.link_quality));
		// Toggles mute, speaker, Bluetooth and sound, opens the keypad with handle, then presses 5
		// and #.
		for (int id : new int[] {R.id.mute_button, R.id.speaker_button, R.id.bluetooth_button, R.id.sound_button,
				R.id.handle, R.id.cp_five, R.id.cp_hash}) {
			call.findViewById(id).performClick();
		}
		assertEquals(View.VISIBLE, call.findViewById(R.id.content).getVisibility());
		waitFor("DTMF", () -> switchReplacement.dtmfDigits().size() == 2);
		assertEquals("[5, #]", switchReplacement.dtmfDigits().toString());
		// Each keypad press also plays one local tone.
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		AudioManager audio = (AudioManager) app.getSystemService("audio");
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn() && audio.isBluetoothScoOn()
				&& audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
		call.findViewById(R.id.endcall_button).performClick();
		waitFor("BYE", () -> call.isFinishing() && switchReplacement.log().toString().contains("BYE on call-"));
		// Ending the call turns speaker and Bluetooth routing off again.
		assertFalse(audio.isSpeakerphoneOn() || audio.isBluetoothScoOn());
		// The log row must show the stripped number, code 2 and a positive last column.
		waitFor("log", () -> lastLog().matches("5551234/2/[1-9][0-9]*"));
	}

	@Test
	public void callScreenLeftDuringTheCallStopsItsQualityTimer() throws Exception {
		start();
		CallFrameGUIActivity call = call(dialButton("5551234"));
		waitFor("answer", () -> shown.contains("Connected") && shadowOf(call.qualityTimer).hasStarted());
		call.onDestroy();
		assertFalse(shadowOf(call.qualityTimer).hasStarted());
	}

	@Test
	public void failedCallShowsWhyClosesAndIsRetried() throws Exception {
		start();
		for (String[] c : new String[][] {{"5550000", "Busy Here"}, {"12", "Not Found"}}) {
			View button = dialButton(c[0]);
			// The first attempt clicks the dial button and the second the retry dialog's positive
			// button, so 2 numbers times 2 attempts make the four INVITEs counted below.
			for (int attempt = 0; attempt < 2; attempt++) {
				CallFrameGUIActivity call = call(button);
				// Each failure must show the switch's reason and close the call screen before the
				// retry dialog is read.
				waitFor(c[1], () -> shown.contains(c[1]) && call.isFinishing());
				AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				assertTrue(retry.isShowing());
				button = retry.getButton(AlertDialog.BUTTON_POSITIVE);
			}
		}
		assertEquals(4, switchReplacement.log().stream().filter(s -> s.startsWith("INVITE")).count());
	}

	@Test
	public void incomingCallAcceptedEndedByFarEndThenOneDeclined() throws Exception {
		start();
		// The switch rings 1001, and the dialogue must show 1002 as the caller's number.
		switchReplacement.callSubscriber("1001", "1002");
		IncomingCallDialogue ring = open(IncomingCallDialogue.class, next());
		assertEquals("1002", text(ring, R.id.incoming_number));
		assertTrue(RingingController.isRinging);
		ring.findViewById(R.id.incoming_accept).performClick();
		CallFrameGUIActivity call = open(CallFrameGUIActivity.class, next());
		// Accepting from the dialogue opens the call screen already connected.
		assertEquals("Connected", text(call, R.id.statustview));
		waitFor("media", () -> "accepted".equals(switchReplacement.lastIncomingResult()) && switchReplacement.mediaPacketsSent() > 0);
		switchReplacement.hangup("1001");
		waitFor("Call End", () -> text(call, R.id.statustview).equals("Call End") && call.isFinishing());
		// A call ended by the far end is logged with the caller's number and code 1.
		assertEquals("1002/1/", lastLog().substring(0, 7));
		switchReplacement.callSubscriber("1001", "1002");
		IncomingCallDialogue ring2 = open(IncomingCallDialogue.class, next());
		ring2.findViewById(R.id.incoming_decline).performClick();
		waitFor("declined", () -> "declined".equals(switchReplacement.lastIncomingResult()));
		assertTrue(ring2.isFinishing() && !RingingController.isRinging);
	}

	@Test
	public void incomingDuringAGsmCallIsAnsweredOnTheCallScreen() throws Exception {
		start();
		// With a GSM call off-hook, the incoming call skips the ringing dialogue and opens the
		// call screen directly.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		switchReplacement.callSubscriber("1001", "1002");
		CallFrameGUIActivity call = open(CallFrameGUIActivity.class, next());
		assertEquals("Incoming Call", text(call, R.id.statustview));
		call.findViewById(R.id.accept_button).performClick();
		waitFor("answer", () -> "accepted".equals(switchReplacement.lastIncomingResult()) && text(call, R.id.statustview).equals("Connected"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void callButtonAnswersTheRingingCall() throws Exception {
		start();
		switchReplacement.callSubscriber("1001", "1002");
		IncomingCallDialogue ring = open(IncomingCallDialogue.class, next());
		// Pressing call with the ringing number answers the incoming call instead of dialing out.
		dialButton("1002").performClick();
		waitFor("answer", () -> "accepted".equals(switchReplacement.lastIncomingResult()) && ring.isFinishing());
		assertFalse(RingingController.isRinging);
		assertEquals("connected", next().getStringExtra("from_dialer"));
	}

	@Test
	public void callThroughDialsNativelyAndLogsTheCall() throws Exception {
		start();
		prefs().edit().putInt("gon", R.id.g_on_call_through).commit();
		// With gon set to call-through, the dial becomes a native tel: intent that carries the
		// stripped number.
		dialButton("555 123-4").performClick();
		assertEquals("tel:5551234", next().getDataString());
		// NativeCallLog is registered under the call_log authority, so the service's call-log
		// query reads its fixed row.
		Robolectric.setupContentProvider(NativeCallLog.class, "call_log");
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Off-hook plus a call-log change marks the call-through as active. Going idle and sending
		// another change makes the service log the call and clear the flag.
		service().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DialerService.callThroughActive);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		service().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		waitFor("logged", () -> !DialerService.callThroughActive);
		// The call is logged with the number as typed, code 3, and 42 taken from the provider's
		// row.
		assertEquals("555 123-4/3/42", lastLog());
	}

	public static class NativeCallLog extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			// One fixed row comes back whatever the query, with values in projection order, so the
			// projection must have three columns.
			c.addRow(new Object[] {"+15551234", 42, 7});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}

/*
 * Robolectric tests of provisioning, registration, signup, balance, call information, adverts,
 * top-up and shutdown, run end to end against the switch replacement, plus two tests that call
 * SignallingManager's SIP handling and packet framing directly. Each test opens the main screen
 * first, then starts the service through the base class and waits, through waitFor, for a view's
 * text or a static flag to reach the expected value. Operator names, adverts, balances and amounts
 * come from the switch replacement's settings file, so changing that file changes what these tests
 * must see.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SwitchTestBase {
	ActivityController<ITelMobileDialerGUI> main;
	ITelMobileDialerGUI gui;

	@Before
	public void openMainScreen() {
		ITelMobileDialerGUI.statusMessage = null;
		ITelMobileDialerGUI.statusIconResource = 0;
		// Superclass @Before methods run first, so the switch is already up and the preferences
		// point at it when this screen is built.
		main = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
		gui = main.get();
	}

	/**
	 * Throws ClassCastException for a view that is not a TextView; EditText and Button are
	 * TextView subclasses, so they work.
	 */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Polls until the view with this id shows exactly want; gui is read on every poll, so a test
	 * that replaces gui waits on the new screen.
	 */
	void waitText(final int id, final String want) throws Exception {
		waitFor(want, new Callable<Boolean>() {
			public Boolean call() {
				return text(gui.findViewById(id)).equals(want);
			}
		});
	}

	void waitRegistered() throws Exception {
		waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return SignallingManager.registered;
			}
		});
	}

	@Test
	public void provisioningThenRegistrationShowOnTheMainAndAboutScreens() throws Exception {
		// startRegistered returns only once SignallingManager.registered is true, and the switch
		// stores the address before it sends 200 OK, so isRegistered already holds here.
		startRegistered("1234", "1001", "secret1");
		assertTrue(switchReplacement.isRegistered("1001"));
		// lastStatus joins the first line of the PUBLISH body and the note with a slash, so an
		// empty note leaves a trailing slash.
		assertEquals("available/", switchReplacement.lastStatus("1001"));
		// 4 differs from the Settings default of 12, so this checks that field 17 from the
		// settings file reached the app's configuration.
		assertEquals(4, SignallingManager.getConfig().getRtpHeaderLength());
		assertTrue(SignallingManager.getStunInfo().AUTO_PROVISION);
		assertTrue(SignallingManager.getStunInfo().mobileTopUpServerPort > 0);
		// The switch sends SMS port 0 unless the operator's flags include SMS, so a positive port
		// shows that flag was passed through.
		assertTrue(manager().smsServer.getPort() > 0);
		// The provisioning reply leaves STUN_INFO.txt in the app's files directory.
		assertTrue(app.getFileStreamPath("STUN_INFO.txt").exists());
		waitText(R.id.operator_name_text, "City Telecom Oxygen");
		waitText(R.id.status_message, "Registered");
		assertEquals(R.drawable.active, ITelMobileDialerGUI.statusIconResource);
	}

	@Test
	public void unknownOperatorCodeIsRefusedAndACallAfterItStopsNoCommand() throws Exception {
		// 9999 is not among the switch's operators, so provisioning answers field 1 with "unknown
		// operator code" and sends no ports, and the app never sends REGISTER.
		account("9999", "1001", "secret1");
		startService();
		waitText(R.id.info_text, "Operator code refused: unknown operator code");
		// The refusal also opens a dialog that asks for the operator code; the negative button
		// closes it without giving a new code.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(SignallingManager.registered);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((TextView) gui.findViewById(R.id.number_field)).setText("5551234");
		// Nothing is asserted about this click itself; the refusal state checked on the next
		// screen must still hold after it.
		gui.findViewById(R.id.call_button_main).performClick();
		// a screen opened after the refusal shows it and asks again for the stored code
		main.pause().stop().destroy();
		gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		assertEquals("Operator code refused: unknown operator code", text(gui.findViewById(R.id.info_text)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.operator_code_input);
		assertEquals("9999", input.getText().toString());
		// Entering the known code 1234 and confirming runs provisioning again, which now succeeds
		// and leads to registration.
		input.setText("1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRegistered();
		// A screen built after registration no longer shows the refusal in info_text.
		assertEquals("", text(Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get().findViewById(R.id.info_text)));
	}

	@Test
	public void silentSwitchFallsBackToTheFileThenToMode2() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// Keeps the live switch port so it can be restored later in the test.
		String live = prefs().getString("switch_port", "");
		// A socket that receives but never answers acts as a silent switch; the 5 s timeout makes
		// receive throw SocketTimeoutException if the app sends nothing.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(5000);
		// A datagram longer than 3200 bytes would be cut to this buffer.
		DatagramPacket request = new DatagramPacket(new byte[3200], 3200);
		prefs().edit().putString("switch_port", "" + silent.getLocalPort()).commit();
		// The request below arrives on the silent socket, so restart uses the new switch_port
		// value.
		manager().restart();
		silent.receive(request);
		// The captured request is framed as fields: field 6 carries the operator code and field 4
		// the username, the same tags the switch reads with req.text(6) and req.text(4).
		HashMap fields = SignallingManager.readFields(request.getData(), 0, request.getLength());
		assertEquals("1234", SignallingManager.field(fields, 6));
		assertEquals("1001", SignallingManager.field(fields, 4));
		// Registration succeeds although provisioning got no reply, so the SIP address must come
		// from the earlier provisioning.
		waitRegistered();
		assertTrue(switchReplacement.isRegistered("1001"));
		manager().shutdown();
		// With STUN_INFO.txt deleted, the restarted manager again sends provisioning to the silent
		// port, which the second receive confirms.
		app.deleteFile("STUN_INFO.txt");
		manager().start();
		silent.receive(request);
		// The live port is restored only after the second request has arrived, so the app must
		// retry provisioning on its own to register and then write STUN_INFO.txt again.
		prefs().edit().putString("switch_port", live).commit();
		waitRegistered();
		assertTrue(app.getFileStreamPath("STUN_INFO.txt").exists());
		silent.close();
	}

	@Test
	public void wrongPasswordIsRefusedOnTheAboutScreen() throws Exception {
		main.destroy();
		Robolectric.buildActivity(AboutActivity.class).setup();
		// "wrong" is not the stored password of 1001, so the switch answers REGISTER with 403
		// Forbidden and stores no address.
		account("1234", "1001", "wrong");
		startService();
		waitText(R.id.status_message, "Not registered: wrong username or password");
		assertFalse(SignallingManager.registered);
		assertFalse(switchReplacement.isRegistered("1001"));
		assertEquals(R.drawable.inactive, ITelMobileDialerGUI.statusIconResource);
	}

	@Test
	public void signupWithPinThenRegisters() throws Exception {
		// Only an operator code is stored, with no username or password; with this setup the
		// service opens SignupActivity, as the asserts below check.
		prefs().edit().putString("op_code", "1234").commit();
		startService();
		waitFor("signup screen", new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so getNextStartedActivity below can still take
				// it.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
		final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
		((TextView) signup.findViewById(R.id.signup_phone)).setText("55-12");
		// "55-12" fails the switch's number pattern (an optional +, then 3 to 15 digits), so
		// signup answers INVALID_NUMBER and the PIN field stays hidden.
		signup.findViewById(R.id.signup_button).performClick();
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "The number was refused: INVALID_NUMBER".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
		assertEquals(View.GONE, signup.findViewById(R.id.signup_pin).getVisibility());
		((TextView) signup.findViewById(R.id.signup_phone)).setText("5559876");
		// A valid number: the switch stores a random four-digit PIN for it and answers SMS_SENT,
		// after which the PIN field appears.
		signup.findViewById(R.id.signup_button).performClick();
		waitFor("PIN field", new Callable<Boolean>() {
			public Boolean call() {
				return signup.findViewById(R.id.signup_pin).getVisibility() == View.VISIBLE;
			}
		});
		// The PIN stays in the switch's map until a matching PIN check removes it, so it must be
		// read before the PIN button is clicked.
		String pin = switchReplacement.pinFor("5559876");
		((TextView) signup.findViewById(R.id.signup_pin)).setText(pin);
		// A correct PIN makes the switch create an account with the phone number as username and
		// the PIN as password; the app keeps the PIN as its password and registers with it.
		signup.findViewById(R.id.signup_pin_button).performClick();
		waitRegistered();
		assertTrue(switchReplacement.isRegistered("5559876"));
		assertEquals(pin, prefs().getString("password", ""));
		assertTrue(signup.isFinishing());
	}

	@Test
	public void balanceShowsOnTheMainScreen() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// 12.50 is account 1001's balance from the settings file, which the switch formats with
		// two decimals.
		waitText(R.id.balance_text, "Balance: 12.50");
	}

	@Test
	public void rateAndDurationShowDuringACall() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// 5551234 is not registered, so the switch's far end rings and sends Rate and Duration
		// headers. Duration is the balance divided by the rate, rounded down: 12.50 / 0.02 = 625
		// minutes.
		manager().placeCall("5551234");
		waitText(R.id.rate_text, "Rate: 0.02");
		waitText(R.id.duration_text, "Dur: 625");
		manager().endCall();
	}

	@Test
	public void advertsRotateOnTheMainScreen() throws Exception {
		startRegistered("1234", "1001", "secret1");
		waitText(R.id.info_text, "Call home for 2 cents a minute");
		// Moves Robolectric's clock on by two seconds, enough for the screen to show the next
		// advert; the switch sends the adverts as repeated field 19 in the order of its settings.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		waitText(R.id.info_text, "Top up today and get free SMS");
	}

	@Test
	public void topUpIsLogged() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// The switch credits the account's configured top-up and answers OK with a running id, the
		// amount and status 2; the app logs that reply as a single row.
		service().sendTopUpRequest();
		final DatabaseHelper db = DatabaseHelper.getInstance(app);
		waitFor("top-up row", new Callable<Boolean>() {
			public Boolean call() {
				// A null cursor counts as not yet logged.
				Cursor c = db.getTopupLog();
				return c != null && c.getCount() == 1;
			}
		});
		Cursor c = db.getTopupLog();
		c.moveToFirst();
		// Columns 2 to 4 hold the username, the amount as the switch formatted it (5.00) and the
		// status code 2.
		assertEquals("1001", c.getString(2));
		assertEquals("5.00", c.getString(3));
		assertEquals(2, c.getInt(4));
	}

	@Test
	public void shutdownUnregistersAndStopsItsThreads() throws Exception {
		// The switch's threads already exist, because they started in the base @Before, so any
		// thread that is new after this snapshot belongs to the app.
		final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		startRegistered("1234", "1001", "secret1");
		// serviceController is private in the base class, so reflection reaches it here; setting
		// it to null makes stopSwitch skip a second shutdown and destroy.
		Field f = SwitchTestBase.class.getDeclaredField("serviceController");
		f.setAccessible(true);
		((ServiceController) f.get(this)).destroy();
		f.set(this, null);
		// Destroying the service must unregister (the switch removes a user only on REGISTER with
		// Expires 0) and must end every thread the service started.
		waitFor("unregistered and threads ended", new Callable<Boolean>() {
			public Boolean call() {
				Set<Thread> now = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
				now.removeAll(before);
				return !switchReplacement.isRegistered("1001") && now.isEmpty();
			}
		});
		assertFalse(SignallingManager.registered);
		assertEquals(R.drawable.inactive, ITelMobileDialerGUI.statusIconResource);
	}

	@Test
	public void onlyAnOkToARegisterRegisters() throws Exception {
		// A separate manager that serves only as the handleSip target; the responses below are
		// built by hand rather than received from the switch.
		SignallingManager m = new SignallingManager(startService());
		// Each entry is a status line and a Call-ID prefix: 200 OK on an unregistration Call-ID,
		// 200 OK on a registration one, then 403 on a registration one. Only the second leaves
		// registered true, as the loop asserts with i == 1.
		String[] answers = { "200 OK|unreg-", "200 OK|reg-", "403 Forbidden|reg-" };
		for (int i = 0; i < 3; i++) {
			String[] a = answers[i].split("\\|");
			SignallingManager.handleSip(m, new ByteArray("SIP/2.0 " + a[0] + "\r\nCall-ID: " + a[1] + "1001\r\nCSeq: 1 REGISTER\r\n\r\n"));
			assertEquals(i == 1, SignallingManager.registered);
		}
		// The final 403 also puts the refusal text on the main screen.
		waitText(R.id.status_message, "Not registered: wrong username or password");
	}

	@Test
	public void framingSkipsPaddingAndHeaderIsRemovedOnlyOnce() {
		// Builds a type-2 packet and appends fields by tag; tag 19 is given twice to check that
		// repeated tags are collected into a list.
		ByteArray p = SignallingManager.newPacket(2);
		SignallingManager.putField(p, 6, "1234");
		SignallingManager.putField(p, 19, "a");
		SignallingManager.putField(p, 19, "bc");
		p.appendByte(1).appendByte(7).appendByte(0).appendByte(1).appendByte('x');
		HashMap f = SignallingManager.readFields(p.arr, 0, p.length);
		assertEquals("1234", SignallingManager.field(f, 6));
		assertEquals(2, ((ArrayList) f.get(19)).size());
		assertFalse(f.containsKey(7));
		// Changing one framing byte makes readFields return null rather than a partial map.
		p.arr[3]--;
		assertNull(SignallingManager.readFields(p.arr, 0, p.length));
		// Sets a 4-byte header "ITL1"; withHeader then puts it in front of the payload.
		SignallingManager.headerInfo.set("127.0.0.1", "ITL1".getBytes(), 4);
		ByteArray b = SignallingManager.withHeader(new ByteArray("Balance: 1"));
		// The second call finds no header left and leaves the payload unchanged, so the result is
		// the plain text.
		SignallingManager.removeHeader(b);
		SignallingManager.removeHeader(b);
		assertEquals("Balance: 1", b.toString());
	}
}

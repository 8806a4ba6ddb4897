/*
 * Robolectric tests of sending an SMS from the About screen's contact dialog, through the app, to
 * the switch replacement's SMS port. send() walks the UI from the main menu to the composer and
 * taps send. The tests then poll toasts, the switch's received list, its log and the app's SMS
 * log. Together they check the acknowledgement, three silent attempts, a retry that carries the
 * whole long text, and the prompts shown when the dialer is not registered or no SMS server is
 * available.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends SwitchTestBase {
	/**
	 * The recipient the composer opens with from the About screen; send() asserts it, and it
	 * appears in every expected toast and log entry.
	 */
	private static final String TO = "+15550100000";
	private Intent started;

	private void tapAboutSms() {
		ITelMobileDialerGUI gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		// Menu item 2 starts AboutActivity; its intent is taken from the main screen's started
		// activities on the next line.
		shadowOf(gui).clickMenuItem(2);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(gui).getNextStartedActivity()).setup().get();
		about.findViewById(R.id.contactus_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contact_us_sms_button).performClick();
	}

	private void send(String text) throws Exception {
		tapAboutSms();
		// The composer may start later than the tap, so its intent is polled for; the lambda keeps
		// it in started as a side effect.
		waitFor("composer", () -> (started = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(NewSMSActivity.class.getName(), started.getComponent().getClassName());
		NewSMSActivity sms = Robolectric.buildActivity(NewSMSActivity.class, started).setup().get();
		assertEquals(TO, ((EditText) sms.findViewById(R.id.sms_to)).getText().toString());
		((EditText) sms.findViewById(R.id.sms_text)).setText(text);
		sms.findViewById(R.id.sms_send_button).performClick();
	}

	private void waitToast(String text) throws Exception {
		// Matches on the start of the toast text, and String.valueOf turns a missing toast into
		// "null", which fails the match.
		waitFor("toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
	}

	private String smsLog() {
		// Joins columns 1, 4 and 3 of up to 10 rows as number:text:flag; the failed-send test
		// expects TO:lost:1.
		Cursor c = DatabaseHelper.getInstance(app).getSmsLog(10);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getString(1)).append(':').append(c.getString(4)).append(':').append(c.getInt(3)).append(';');
		}
		c.close();
		return s.toString();
	}

	private long tries() {
		// While silent, the switch logs each SMS request with "(silent)" appended, so this counts
		// the app's attempts.
		return switchReplacement.log().stream().filter(l -> l.contains("(silent)")).count();
	}

	@Test
	public void composedSmsIsAcknowledgedAndTold() throws Exception {
		startRegistered("1234", "1001", "secret1");
		send("hello");
		waitToast("SMS sent to " + TO);
		assertEquals("[" + TO + ":hello]", switchReplacement.smsReceived().toString());
	}

	@Test
	public void silentServerFailsAfterThreeTries() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// With the switch silent no reply ever comes. Exactly three attempts are expected, and the
		// count is checked again after the failure to show that no fourth was sent.
		switchReplacement.setSmsSilent(true);
		send("lost");
		waitFor("3 tries", () -> tries() == 3);
		waitFor("failure", () -> smsLog().length() > 0);
		assertEquals(TO + ":lost:1;", smsLog());
		waitToast("SMS could not be sent to " + TO + "\n\nNo response from Server!!");
		assertEquals(3, tries());
	}

	@Test
	public void lostReplyIsRetriedWithTheWholeLongText() throws Exception {
		startRegistered("1234", "1001", "secret1");
		switchReplacement.setSmsSilent(true);
		// 15 characters repeated 20 times gives 300 characters, including non-ASCII letters, so
		// the check covers a long, non-ASCII body.
		String text = "Grüße aus Köln ".repeat(20);
		send(text);
		waitFor("first try", () -> tries() == 1);
		// After the first silent attempt the switch answers again, so a later attempt is
		// acknowledged, and the text it received must equal the whole original.
		switchReplacement.setSmsSilent(false);
		waitToast("SMS sent to " + TO);
		assertEquals("[" + TO + ":" + text + "]", switchReplacement.smsReceived().toString());
	}

	@Test
	public void notRegisteredOrNoSmsServerIsTold() throws Exception {
		// The password "wrong" fails registration, so tapping SMS gives the not-registered toast;
		// the password is then corrected and the manager restarted to register.
		account("5678", "1001", "wrong");
		startService();
		tapAboutSms();
		waitToast("dialer is not registered yet");
		prefs().edit().putString("password", "secret1").commit();
		manager().restart();
		waitFor("registration", () -> SignallingManager.registered);
		tapAboutSms();
		// Now registered, the app still opens no composer: the missing-SMS prompt is shown
		// instead, and no activity was started.
		waitToast(app.getString(R.string.sms_missing_prompt));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

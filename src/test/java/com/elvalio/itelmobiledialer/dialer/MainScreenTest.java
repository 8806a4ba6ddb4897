/*
 * Exercises the dialer's main activity under Robolectric: the operator-code prompt, the no-network
 * prompt, the Options and About screens reached from the menu, and the boot broadcast. Each test
 * sets up an account and service through the SwitchTestBase helpers, builds the activity, then
 * finds the newest AlertDialog by its title and clicks its buttons. Results are read from shared
 * preferences, from the intents that Robolectric's shadows record, and from switchReplacement's
 * registration state. The gui field always holds the screen that screen() built most recently, so
 * later assertions on gui refer to that newest instance.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SwitchTestBase {
	/**
	 * Reassigned on every screen() call; the earlier instance is left as it is, not destroyed by
	 * this class.
	 */
	private ITelMobileDialerGUI gui;

	private ITelMobileDialerGUI screen() {
		// setup() runs the activity through create, start, postCreate, resume and visible before
		// the instance is stored and returned.
		return gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
	}

	/**
	 * Only the newest dialog is checked, so an older dialog with the same title that is still
	 * showing does not match; String.valueOf turns a null title into "null" instead of throwing.
	 */
	private static AlertDialog dialog(String title) throws Exception {
		waitFor(title, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Advances the main looper's clock by ms and runs the tasks due by then; idle(0) runs only
	 * what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void savingTheOperatorCodeStoresItAndRegisters() throws Exception {
		account("", "1001", "secret1");
		startService();
		screen();
		// The prompt must be showing once setup is done; confirming it with 1234 has to both store
		// op_code and lead to 1001 registering.
		AlertDialog d = dialog("Enter operator code");
		((EditText) d.findViewById(R.id.operator_code_input)).setText("1234");
		d.getButton(BUTTON_POSITIVE).performClick();
		waitFor("registration", () -> switchReplacement.isRegistered("1001"));
		assertEquals("1234", prefs().getString("op_code", ""));
	}

	@Test
	public void withoutNetworkTheScreenOffersWifiSettingsOrExitAndRegistersWhenReopenedWithOne() throws Exception {
		// The current network info is kept so it can be put back later; setting null makes the app
		// see no active connection.
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		account("1234", "1001", "secret1");
		startService();
		// A controller is kept instead of just the activity, so this first instance can be
		// destroyed before the next screen is built.
		ActivityController<ITelMobileDialerGUI> first = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
		dialog("No network").getButton(BUTTON_POSITIVE).performClick();
		// 600 ms of looper time passes before the check, so work the positive button posted with a
		// delay up to that age has already run.
		idle(600);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(first.get()).getNextStartedActivity().getAction());
		assertTrue(first.get().isFinishing());
		first.destroy();
		// refreshOperatorCode is called directly on the new screen to raise the same no-network
		// dialog; this time the negative button only has to finish the activity.
		screen().refreshOperatorCode();
		dialog("No network").getButton(BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(gui.isFinishing());
		// With the saved network put back, a fresh screen must reach registration of 1001.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		screen();
		waitFor("registration", () -> switchReplacement.isRegistered("1001"));
		// a screen that opens after provisioning still names the operator
		screen();
		assertEquals("City Telecom Oxygen", ((TextView) gui.findViewById(R.id.operator_name_text)).getText().toString());
		assertEquals("http://www.citytelecom.example", ((TextView) gui.findViewById(R.id.operator_website_text)).getText().toString());
	}

	@Test
	public void optionsFromTheMenuSavesTheChoices() {
		// Menu item 1 must start Options for a result with request code 1; that same intent is
		// then used to build Options.
		shadowOf(screen()).clickMenuItem(1);
		ShadowActivity.IntentForResult started = shadowOf(gui).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Options options = Robolectric.buildActivity(Options.class, started.intent).setup().get();
		// The stored preference values are the radio button view ids themselves, as the asserts
		// below check.
		for (int id : new int[] {R.id.wifi_on_call_through, R.id.g_on_call_through, R.id.auto_start_no}) {
			((RadioButton) options.findViewById(id)).performClick();
		}
		((EditText) options.findViewById(R.id.switch_ip)).setText("127.0.0.2");
		((EditText) options.findViewById(R.id.switch_port)).setText("5070");
		// One save must write all five keys and finish Options.
		options.findViewById(R.id.options_save).performClick();
		assertEquals(R.id.wifi_on_call_through, prefs().getInt("wifion", 0));
		assertEquals(R.id.g_on_call_through, prefs().getInt("gon", 0));
		assertEquals(R.id.auto_start_no, prefs().getInt("autostart", 0));
		assertEquals("127.0.0.2", prefs().getString("switch_ip", ""));
		assertEquals("5070", prefs().getString("switch_port", ""));
		assertTrue(options.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndItsImButtonOpensTheChat() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// Menu item 2 starts AboutActivity; the recorded intent is replayed to build it.
		shadowOf(screen()).clickMenuItem(2);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(gui).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
		about.findViewById(R.id.contactus_button).performClick();
		dialog("Contact us").findViewById(R.id.contact_us_ims_button).performClick();
		// A one-element array lets the lambda keep the intent it found, because a lambda cannot
		// assign a local variable.
		Intent[] chat = new Intent[1];
		// The application's started activities are searched, not the About screen's;
		// getNextStartedActivity removes each intent it returns, so intents for other classes are
		// skipped until SendMessageActivity appears.
		waitFor("the chat", () -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null
				&& chat[0].getComponent().getClassName().equals(SendMessageActivity.class.getName()));
		assertEquals("+15550100000", chat[0].getStringExtra("number"));
	}

	@Test
	public void bootOpensRootActivityUnlessAutostartIsNo() {
		// With no autostart preference set, boot still opens RootActivity; only auto_start_no
		// suppresses it.
		assertTrue(boot());
		prefs().edit().putInt("autostart", R.id.auto_start_yes).commit();
		assertTrue(boot());
		prefs().edit().putInt("autostart", R.id.auto_start_no).commit();
		assertFalse(boot());
	}

	/**
	 * Returns false when nothing was started or when the next started activity is another class;
	 * the intent read here is removed, so each call sees its own broadcast's result.
	 */
	private boolean boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idle(0) runs the broadcast delivery posted on the main looper before the started
		// activity is read.
		idle(0);
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && started.getComponent().getClassName().equals(RootActivity.class.getName());
	}
}

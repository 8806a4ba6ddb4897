/*
 * Base for Robolectric tests that run the app's DialerService against a SwitchReplacement
 * listening on loopback. Before each test it clears static state that survives between tests,
 * starts the switch on a free port and points the app's preferences at it. After each test it
 * shuts down the signalling manager, destroys the service and stops the switch. Subclasses store
 * an account with account(), then call startService() or startRegistered(), and poll asynchronous
 * results with waitFor(), which drives the main looper between checks. service() and manager()
 * work only after startService(), because they read the controller it sets.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.ims.StatusChangeFragment;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import switchreplacement.SwitchReplacement;

/**
 * Runs the app's service against the switch replacement on loopback.
 */
public abstract class SwitchTestBase {
	protected SwitchReplacement switchReplacement;
	protected Application app;
	private ServiceController<DialerService> serviceController;

	@Before
	public void startSwitch() throws Exception {
		// Clears DatabaseHelper's private static singleton by reflection, so the next getInstance
		// call creates a new helper rather than reusing one from an earlier test.
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// These statics outlive a single test in the same JVM, so each goes back to its start
		// value; otherwise a test could begin with registered already true, or with a status or
		// refusal left by the previous test.
		SignallingManager.registered = false;
		SignallingManager.balance = null;
		SignallingManager.operatorName = null;
		SignallingManager.operatorWebsite = null;
		SignallingManager.operatorRefusal = null;
		DialerService.serviceRunning = false;
		DialerService.registering = false;
		ITelMobileDialerGUI.statusMessage = null;
		ITelMobileDialerGUI.statusIconResource = 0;
		DialerService.pendingDialNumbers = null;
		StatusChangeFragment.status = "Available";
		StatusChangeFragment.statusMessage = "";
		SendMessageActivity.isOpen = false;
		SendMessageActivity.activeNumber = null;
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the switch bind its provisioning socket to any free port; port() reports the
		// port chosen, which is written into the preferences below.
		switchReplacement = SwitchReplacement.start(0);
		// commit() writes synchronously, so the switch address is stored before any service
		// started later reads it.
		prefs().edit().putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchReplacement.port())).commit();
	}

	@After
	public void stopSwitch() {
		// Null when the test never started the service, or when the test destroyed the service
		// itself and cleared the field.
		if (serviceController != null) {
			if (service().signallingManager != null) {
				// The manager is shut down before the service is destroyed, and the switch is
				// stopped only after both, whatever state the test left.
				service().signallingManager.shutdown();
			}
			serviceController.destroy();
		}
		switchReplacement.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("MobileDialer", 0);
	}

	protected void account(String opCode, String username, String password) {
		prefs().edit().putString("op_code", opCode).putString("username", username).putString("password", password).commit();
	}

	protected DialerService startService() {
		// Only onCreate runs here; the controller is kept so that service() and stopSwitch reach
		// the same instance.
		serviceController = Robolectric.buildService(DialerService.class).create();
		return service();
	}

	protected DialerService service() {
		return serviceController.get();
	}

	protected SignallingManager manager() {
		return service().signallingManager;
	}

	protected DialerService startRegistered(String opCode, String username, String password) throws Exception {
		account(opCode, username, password);
		startService();
		// Registration completes on other threads, so this polls the static flag (reset to false
		// in startSwitch) for up to ten seconds.
		waitFor("registration of " + username, new Callable<Boolean>() {
			public Boolean call() {
				return SignallingManager.registered;
			}
		});
		return service();
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock rather than Robolectric's clock, because the switch and
		// the network threads run in real time. Each round runs the tasks posted to the main
		// looper, checks the condition, then sleeps 20 ms.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// Reached only when the condition stayed false until the deadline; it fails the test with
		// the description.
		assertTrue("timed out waiting for " + what, false);
	}
}

package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;


/**
 * The start command (see README): boots RootActivity under Robolectric with the switch replacement
 * on loopback and prints what the main screen shows. OP_CODE, USERNAME, PASSWORD and RUN_SECONDS come
 * from the environment; without OP_CODE the operator dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends SwitchTestBase {
	@Test
	public void run() throws Exception {
		account(env("OP_CODE"), env("USERNAME"), env("PASSWORD"));
		RootActivity root = Robolectric.buildActivity(RootActivity.class).create().get();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		System.out.println("started " + serviceIntent.getComponent().getShortClassName());
		// in RootActivity's order: the service first, then the main screen
		startService();
		Activity screen = Robolectric.buildActivity(ITelMobileDialerGUI.class, shadowOf(root).getNextStartedActivity()).setup().get();
		long until = System.currentTimeMillis() + Long.parseLong(env("RUN_SECONDS").length() == 0 ? "4" : env("RUN_SECONDS")) * 1000;
		while (System.currentTimeMillis() < until) {
			// Robolectric's clock moves with the real one, so the service's timed posts run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		System.out.println("screen " + screen.getClass().getSimpleName() + ":");
		print(screen.getWindow().getDecorView(), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}
	}

	private static String env(String name) {
		String value = System.getenv(name);
		return value == null ? "" : value;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}

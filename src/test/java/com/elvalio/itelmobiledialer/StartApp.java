package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import java.util.concurrent.Callable;

/**
 * The start command (see README): boots RootActivity under Robolectric with the switch replacement
 * on loopback and prints what the main screen shows. OP_CODE, USERNAME and PASSWORD come from the
 * environment; without OP_CODE the operator dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends SwitchTestBase {
	@Test
	public void run() throws Exception {
		account(env("OP_CODE"), env("USERNAME"), env("PASSWORD"));
		RootActivity root = Robolectric.buildActivity(RootActivity.class).create().get();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		System.out.println("started " + serviceIntent.getComponent().getShortClassName());
		Intent screenIntent = shadowOf(root).getNextStartedActivity();
		final Activity screen = Robolectric.buildActivity(ITelMobileDialerGUI.class, screenIntent).setup().get();
		startService();
		final long until = System.currentTimeMillis() + Long.parseLong(env("SECONDS").length() == 0 ? "4" : env("SECONDS")) * 1000;
		waitFor("the screen", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > until;
			}
		});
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

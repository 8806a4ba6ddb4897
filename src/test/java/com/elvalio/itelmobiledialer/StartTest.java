/*
 * Checks the launcher path under Robolectric: creating RootActivity must start DialerService, ask
 * for the main dialer screen and finish itself.
 */
package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SwitchTestBase {
	@Test
	public void launcherStartsTheServiceAndOpensTheMainScreen() {
		// Only create runs, and Robolectric records the start requests it makes instead of
		// carrying them out.
		RootActivity root = Robolectric.buildActivity(RootActivity.class).create().get();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedService takes the earliest recorded service start, so this fails if some
		// other service was started first.
		assertEquals(DialerService.class.getName(), application.getNextStartedService().getComponent().getClassName());
		Intent screen = shadowOf(root).getNextStartedActivity();
		assertEquals(ITelMobileDialerGUI.class.getName(), screen.getComponent().getClassName());
		assertTrue(root.isFinishing());
	}
}

package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SwitchTestBase {
	@Test
	public void provisioningThenRegistrationShowOnTheMainScreen() throws Exception {
		final ITelMobileDialerGUI gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		startRegistered("1234", "1001", "secret1");
		assertTrue(switchReplacement.isRegistered("1001"));
		assertEquals(4, SignallingManager.getConfig().getRtpHeaderLength());
		assertTrue(SignallingManager.getStunInfo().IM);
		waitFor("registered status", new Callable<Boolean>() {
			public Boolean call() {
				return ITelMobileDialerGUI.statusIconResource == R.drawable.active;
			}
		});
		assertEquals("Registered", ((TextView) gui.findViewById(R.id.status_message)).getText().toString());
	}
}

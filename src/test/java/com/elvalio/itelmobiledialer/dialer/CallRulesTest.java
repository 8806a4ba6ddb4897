/*
 * Tests dialer rules with Robolectric against the switch replacement from SwitchTestBase. It
 * covers how received media is reordered, concealed and rated for link quality, and when a dial
 * goes out as VoIP rather than as a native call-through. It also checks how the call screen reacts
 * to status broadcasts. Media arrives over real UDP sockets and is decoded on the receiver's
 * thread, so waitFor polls for results before the quality timer is ticked by hand.
 */
package com.elvalio.itelmobiledialer.dialer;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest extends SwitchTestBase {
	static CallFrameGUIActivity screen(String from) {
		// The from_dialer extra picks the screen's starting state, and setup takes it through
		// create, start and resume.
		return Robolectric.buildActivity(CallFrameGUIActivity.class, new Intent().putExtra("from_dialer", from)).setup().get();
	}

	static String text(CallFrameGUIActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// media as the switch sends it: 4 header bytes, 2 frames, sequence low byte first
	void send(DatagramSocket to, int... seqs) throws Exception {
		DatagramSocket out = new DatagramSocket();
		for (int s : seqs) {
			byte[] p = new byte[26];
			p[24] = (byte) s;
			// The sequence number sits in bytes 24 and 25, low byte first: 300 gives 44 then 1.
			p[25] = (byte) (s >> 8);
			out.send(new DatagramPacket(p, 26, to.getLocalSocketAddress()));
		}
		out.close();
	}

	@Test
	public void jitterBufferOrdersAndConcealsAndLinkQualityFollowsDecodedFrames() throws Exception {
		startRegistered("1234", "1001", "secret1");
		SignallingManager m = manager();
		m.mediaSocket = new DatagramSocket();
		m.mediaSocket.setSoTimeout(500);
		MediaDataReceiver receiver = new MediaDataReceiver(m);
		receiver.resumeReceiving();
		CallFrameGUIActivity call = screen("connected");
		// reordered (also across the end of the buffer ring), 14-16 lost: 1-13 play in order, 17 twice, 18-22 stay buffered
		send(m.mediaSocket, 1, 2, 3, 5, 4, 6, 7, 8, 10, 9, 11, 12, 13, 17, 18, 19, 20, 21, 22);
		waitFor("decoding", () -> MediaDataReceiver.getDecodedByteCount() >= 15 * 320);
		// The pause gives any extra frame time to decode, so the exact count below shows that
		// 18-22 really stay buffered.
		Thread.sleep(100);
		assertEquals(15 * 320, MediaDataReceiver.getDecodedByteCount());
		shadowOf(call.qualityTimer).invokeTick(0);
		assertEquals("Bad", text(call, R.id.link_quality));
		// each tick rates the frames decoded since the one before: 60, 62, 80 and 82 frames
		String[] rating = {"Bad", "Medium", "Medium", "Good"};
		int[] packets = {30, 31, 40, 41};
		// next starts after the 22 already sent and grows by each batch: 23, 53, 84, then 124.
		for (int i = 0, next = 23; i < 4; next += packets[i++]) {
			int n = packets[i];
			send(m.mediaSocket, IntStream.range(next, next + n).toArray());
			waitFor(n + " packets", () -> MediaDataReceiver.getDecodedByteCount() == n * 320);
			shadowOf(call.qualityTimer).invokeTick(0);
			assertEquals(rating[i], text(call, R.id.link_quality));
		}
		receiver.stopThread();
		m.mediaSocket.close();
	}

	@Test
	public void voipOrCallThroughFromRegistrationNetworkAndSettings() throws Exception {
		ITelMobileDialerGUI gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		startRegistered("1234", "1001", "secret1");
		ConnectivityManager net = (ConnectivityManager) app.getSystemService("connectivity");
		// network, wifion, gon, registered, VoIP expected
		int[][] cases = {
				{TYPE_MOBILE, R.id.wifi_on_call_through, R.id.g_on_voip, 1, 1},
				{TYPE_MOBILE, R.id.wifi_on_voip, R.id.g_on_call_through, 1, 0},
				{TYPE_WIFI, R.id.wifi_on_voip, R.id.g_on_call_through, 1, 1},
				{TYPE_WIFI, R.id.wifi_on_call_through, R.id.g_on_voip, 1, 0},
				{-1, R.id.wifi_on_voip, R.id.g_on_voip, 1, 0},
				{TYPE_MOBILE, R.id.wifi_on_voip, R.id.g_on_voip, 0, 0}};
		int voip = 0;
		// The rows spell out the rule: on mobile the gon setting decides, on Wi-Fi the wifion
		// setting decides, and with no network or no registration the call goes out natively.
		for (int[] c : cases) {
			shadowOf(net).setActiveNetworkInfo(c[0] < 0 ? null
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, true));
			prefs().edit().putInt("wifion", c[1]).putInt("gon", c[2]).commit();
			// Setting the static flag overrides whatever the real registration reported.
			SignallingManager.registered = c[3] == 1;
			((EditText) gui.findViewById(R.id.number_field)).setText("5550000");
			gui.findViewById(R.id.call_button_main).performClick();
			Intent[] in = new Intent[1];
			waitFor("call", () -> (in[0] = shadowOf(app).getNextStartedActivity()) != null);
			// A VoIP dial starts an explicit activity, so its intent has a component; a
			// call-through is an ACTION_CALL intent without one.
			assertEquals(c[4] == 1, in[0].getComponent() != null);
			assertEquals(c[4] == 0, Intent.ACTION_CALL.equals(in[0].getAction()));
			// the far end refuses 5550000, so each VoIP call ends by itself
			int calls = voip += c[4];
			waitFor("refusal", () -> manager().getCallState() == 0
					&& switchReplacement.log().stream().filter(l -> l.contains("486")).count() == calls);
		}
	}

	@Test
	public void callScreenFollowsTheServiceBroadcasts() throws Exception {
		// No service runs here, so the screen is driven only by the broadcasts that status sends.
		CallFrameGUIActivity call = screen("incoming");
		View accept = call.findViewById(R.id.accept_decline_button_space), end = call.findViewById(R.id.endcall_button_space);
		assertEquals("Incoming Call", text(call, R.id.statustview));
		assertEquals(View.VISIBLE, accept.getVisibility());
		status("display_duration", "00:00:05", "display_status", "Call End");
		// While the screen shows an incoming call, a Call End status updates the timer but keeps
		// the status text, and the screen stays open.
		assertEquals("00:00:05 Incoming Call", text(call, R.id.timertview) + " " + text(call, R.id.statustview));
		status("display_status", "connected");
		assertTrue(end.getVisibility() == View.VISIBLE && accept.getVisibility() == View.INVISIBLE);
		assertTrue(call.qualityBar.getVisibility() == View.VISIBLE && shadowOf(call.qualityTimer).hasStarted());
		status("display_status", "Busy Here");
		assertEquals("Busy Here", text(call, R.id.statustview));
		// An error status such as Busy Here is shown without closing the screen. Only Call End
		// closes it, which also cancels the quality timer and hides its bar.
		assertFalse(call.isFinishing());
		status("display_status", "Call End");
		assertTrue(call.isFinishing() && shadowOf(call.qualityTimer).isCancelled());
		assertEquals(View.INVISIBLE, call.qualityBar.getVisibility());
	}

	void status(String... extras) {
		Intent in = new Intent("com.elvalio.dialer.broadcastfromdialer");
		// Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			in.putExtra(extras[i], extras[i + 1]);
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(in);
		// Local broadcasts are delivered through the main looper, so idling it runs the screen's
		// receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

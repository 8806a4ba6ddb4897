/*
 * Tests instant messaging across the main screen's friends and history lists, SendMessageActivity,
 * and SignallingManager's MESSAGE traffic. A Contacts provider registered before each test
 * supplies the phone book, and msg() writes messages straight into DatabaseHelper. Some tests
 * drive switchReplacement, while the SIP tests bind a loopback DatagramSocket and act as a peer or
 * as the switch itself: take() reads packets and records the sender in from, and send() and
 * answer() reply to that address using SignallingManager's header. The fields gui and from carry
 * the current screen and the last peer address between helpers within one test.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogEntry2;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.net.*;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends SwitchTestBase {
	/** The phone book holds 1002 and 1003; a looked-up number is a contact named and keyed by itself. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query gets a cursor with the caller's projection; a phone_lookup row holds only
		 * the last path segment, so that projection must have exactly one column or
		 * MatrixCursor.addRow throws. Any other path returns an empty cursor.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			if (u.getPath().startsWith("/phone_lookup")) c.addRow(new Object[] {u.getLastPathSegment()});
			if (u.getPath().equals("/data/phones")) { c.addRow(new Object[] {"1002"}); c.addRow(new Object[] {"1003"}); }
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Created by the first show() in a test and reused by later calls.
	 */
	ITelMobileDialerGUI gui;
	/**
	 * Sender of the last packet take() received and the destination of send(); a test may set it
	 * before anything is received.
	 */
	SocketAddress from;

	DatabaseHelper db() { return DatabaseHelper.getInstance(app); }

	/**
	 * The literal "notification" is the same service name as Context.NOTIFICATION_SERVICE.
	 */
	NotificationManager nm() { return (NotificationManager) app.getSystemService("notification"); }

	<T extends View> T show(int menu, int list) throws Exception {
		// The activity is built only once per test, so repeated show() calls switch screens on one
		// instance by feeding onOptionsItemSelected a RoboMenuItem whose id is menu.
		if (gui == null) gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		gui.onOptionsItemSelected(new RoboMenuItem(menu));
		waitFor("list", () -> gui.findViewById(list) != null);
		// The generic return lets callers assign straight to ListView or another view; a wrong
		// type fails with ClassCastException at the caller.
		return gui.findViewById(list);
	}

	@Before
	public void contacts() {
		// isOpen is a static field, so it is reset before each test instead of carrying over from
		// an earlier one.
		SendMessageActivity.isOpen = false;
		// Registers the provider under the com.android.contacts authority, so the app's contact
		// queries reach it.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
	}

	/**
	 * Registers as 1001, opens menu 4 and waits for exactly two rows, matching the two numbers the
	 * provider lists for /data/phones.
	 */
	ListView friends() throws Exception {
		startRegistered("1234", "1001", "secret1");
		ListView l = show(4, R.id.friend_list);
		waitFor("friends", () -> l.getChildCount() == 2);
		return l;
	}

	SendMessageActivity chat(String n) {
		return Robolectric.buildActivity(SendMessageActivity.class, new Intent(app, SendMessageActivity.class).putExtra("number", n)).setup().get();
	}

	/**
	 * Builds a new chat activity for n on each call, types the text and presses send; callers read
	 * its messageList.
	 */
	SendMessageActivity send(String n, String text) {
		SendMessageActivity c = chat(n);
		((EditText) c.findViewById(R.id.message_text)).setText(text);
		c.findViewById(R.id.send_button).performClick();
		return c;
	}

	static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	/**
	 * row builds a fresh view from the adapter, so it works for positions that are not laid out
	 * yet.
	 */
	static String row(ListView l, int i, int id) { return text(l.getAdapter().getView(i, null, l), id); }

	/**
	 * shown reads only laid-out children and returns an empty string when there is no child at i,
	 * which keeps waitFor conditions from throwing while the list is still filling.
	 */
	static String shown(ListView l, int i, int id) { return l.getChildCount() > i ? text(l.getChildAt(i), id) : ""; }

	/**
	 * Resource id the drawable was created from, used to tell presence icons apart.
	 */
	static int res(Drawable d) { return shadowOf(d).getCreatedFromResId(); }

	/**
	 * peek leaves the intent in place and get then removes it, so each call consumes one started
	 * activity and fails if it is not SendMessageActivity.
	 */
	Intent opened() throws Exception {
		waitFor("chat", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	void msg(String n, String body, long time, int dir, String id) {
		CallLogEntry2 m = new CallLogEntry2();
		m.number = n; m.body = body; m.time = time; m.direction = dir; m.callerId = id; m.status = -1;
		db().insertMessage(m);
	}

	/**
	 * Skips every packet whose text does not start with want; receive blocks up to the socket
	 * timeout and throws SocketTimeoutException when nothing arrives.
	 */
	String take(DatagramSocket s, String want) throws Exception {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[3000], 3000);
			s.receive(p);
			from = p.getSocketAddress();
			// The first 4 bytes of each packet are skipped before decoding as UTF-8; a packet
			// shorter than 4 bytes gives a negative length and throws.
			String t = new String(p.getData(), 4, p.getLength() - 4, "UTF-8");
			if (t.startsWith(want)) return t;
		}
	}

	void send(DatagramSocket s, String text) throws Exception {
		ByteArray b = SignallingManager.withHeader(new ByteArray(text));
		s.send(new DatagramPacket(b.arr, b.offset, b.length, from));
	}

	void answer(DatagramSocket s, String request, String status) throws Exception {
		// Replaces the request line with "SIP/2.0 <status>" and keeps everything from the first
		// CRLF on; e.g. "MESSAGE sip:1002 SIP/2.0\r\nCall-ID: r..." answered with "200 OK" becomes
		// "SIP/2.0 200 OK\r\nCall-ID: r...". A request without CRLF makes substring(-1) throw.
		send(s, "SIP/2.0 " + status + request.substring(request.indexOf("\r\n")));
	}

	DatagramSocket socket() throws Exception {
		// Port 0 takes a free port on loopback; the 5 s timeout bounds every take().
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		s.setSoTimeout(5000);
		return s;
	}

	void silent(DatagramSocket s) throws Exception {
		// Passes only if no MESSAGE arrives within 500 ms; each packet received resets that wait,
		// and any MESSAGE fails with "sent again".
		s.setSoTimeout(500);
		try { take(s, "MESSAGE"); fail("sent again"); } catch (SocketTimeoutException e) { }
		s.setSoTimeout(5000);
	}

	@Test
	public void chatOpensFromFriendsAndHistory() throws Exception {
		// One earlier message from 1003 gives history a single row, while the friends list's first
		// row is 1002.
		msg("1003", "earlier", 1, 1, "a");
		friends().getChildAt(0).performClick();
		assertEquals("1002", opened().getStringExtra("number"));
		ListView history = show(5, R.id.ims_history);
		waitFor("history", () -> history.getChildCount() == 1);
		// The click goes to the row's pcl_content view, not to the row itself.
		history.getChildAt(0).findViewById(R.id.pcl_content).performClick();
		assertEquals("1003", opened().getStringExtra("number"));
	}

	@Test
	public void sentMessageIsPendingThenDeliveredOrFailed() throws Exception {
		startRegistered("1234", "1001", "secret1");
		DatagramSocket peer = socket();
		// from starts as the app's SIP server, so this socket's first packet goes there before
		// anything has been received.
		from = manager().sipServer;
		// The peer registers as 1002 from this socket, so a message from 1001 to 1002 is relayed
		// to it.
		send(peer, "REGISTER sip:switch SIP/2.0\r\nFrom: <sip:1002>\r\nCall-ID: r\r\nCSeq: 1 REGISTER\r\nAuthorization: secret2\r\nExpires: 60\r\n\r\n");
		ListView c = send("1002", "hello :)").messageList;
		waitFor("row", () -> c.getChildCount() == 1);
		String relayed = take(peer, "MESSAGE sip:1002");
		assertTrue(relayed.endsWith("\r\n\r\nhello :)"));
		// Running the main looper lets the list bind its row before the status text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pending...", shown(c, 0, R.id.delivery_status_text));
		answer(peer, relayed, "200 OK");
		waitFor("delivered", () -> shown(c, 0, R.id.delivery_status_text).equals("Successful..."));
		// 5550000 never registers, so its message has to end as Failed.
		ListView f = send("5550000", "no").messageList;
		waitFor("failed", () -> shown(f, 0, R.id.delivery_status_text).equals("Failed..."));
		// The switch records only the message relayed to 1002, in from>to:body form.
		assertEquals("[1001>1002:hello :)]", switchReplacement.messagesReceived().toString());
		peer.close();
	}

	@Test
	public void receivedMessageNotifiesCountsUnreadOrShowsInOpenChat() throws Exception {
		ListView friends = friends();
		switchReplacement.sendMessage("1002", "1001", "hi there");
		waitFor("friends badge", () -> shown(friends, 0, R.id.notification).equals("1"));
		waitFor("notified", () -> shadowOf(nm()).getAllNotifications().size() == 1);
		ListView history = show(5, R.id.ims_history);
		waitFor("history badge", () -> shown(history, 0, R.id.notification).equals("1"));
		// The notification's content intent is unwrapped to the Intent it was saved with, and that
		// intent opens the chat.
		Intent open = shadowOf(shadowOf(nm()).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ListView c = Robolectric.buildActivity(SendMessageActivity.class, open).setup().get().messageList;
		waitFor("shown", () -> shown(c, 0, R.id.message_he).equals("hi there"));
		assertEquals(0, db().getUnreadCount("1002"));
		// With the chat open, a second message must appear in it at position 1, stay read and post
		// no notification; cancelAll clears the earlier one so the count of 0 checks this.
		nm().cancelAll();
		switchReplacement.sendMessage("1002", "1001", "again");
		waitFor("shown", () -> shown(c, 1, R.id.message_he).equals("again"));
		assertEquals(0, db().getUnreadCount("1002"));
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());
	}

	@Test
	public void pushMessageIsStoredOnceAndNotified() throws Exception {
		// The same broadcast, sent twice with callerid p1, must still give one notification and
		// one unread message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "1").putExtra("number", "1003")
				.putExtra("message", "pushed").putExtra("callerid", "p1");
		app.sendBroadcast(push);
		app.sendBroadcast(push);
		waitFor("notified", () -> shadowOf(nm()).getAllNotifications().size() == 1);
		assertEquals(1, db().getUnreadCount("1003"));
	}

	@Test
	public void friendsAndOpenChatFollowPresence() throws Exception {
		// Presence for 1003 is stored through the current DatabaseHelper, then the private static
		// instance field is set to null by reflection before the screen opens; the first row must
		// still show presence_offline.
		db().addSubscriber("1003");
		db().updateSubscriberPresence("1003", 1, "from an earlier run");
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ListView list = friends();
		assertEquals(android.R.drawable.presence_offline, res(list.getChildAt(0).findViewById(R.id.state).getBackground()));
		// As the asserts show, presence 2 shows presence_busy with its note and presence 3 shows
		// presence_away, both in the friends row and in an open chat.
		switchReplacement.notifyPresence("1002", 2, "in a meeting");
		waitFor("presence", () -> shown(list, 0, R.id.status).equals("in a meeting"));
		assertEquals(android.R.drawable.presence_busy, res(list.getChildAt(0).findViewById(R.id.state).getBackground()));
		ImageView state = chat("1002").presenceStateImage;
		assertEquals(android.R.drawable.presence_busy, res(state.getDrawable()));
		switchReplacement.notifyPresence("1002", 3, "");
		waitFor("chat presence", () -> res(state.getDrawable()) == android.R.drawable.presence_away);
	}

	@Test
	public void statusAndNoteReachTheSwitch() throws Exception {
		startRegistered("1234", "1001", "secret1");
		// Menu 6 opens the status screen; the switch must then report busy with the note as
		// "busy/at lunch".
		show(6, R.id.status_group);
		gui.findViewById(R.id.busy).performClick();
		((EditText) gui.findViewById(R.id.status_text)).setText("at lunch");
		gui.findViewById(R.id.set_status).performClick();
		waitFor("status", () -> "busy/at lunch".equals(switchReplacement.lastStatus("1001")));
	}

	@Test
	public void historyByDayNewestFirstSearchedAndChatLoadsOlder() throws Exception {
		// day is 24 * 60 * 60 * 1000 ms.
		long now = System.currentTimeMillis(), day = 86400000;
		msg("1002", "old", now - 3 * day, 1, "a");
		msg("1002", "newer", now - day, 0, "b");
		msg("1003", "latest", now, 1, "c");
		msg("5551234", "same day", now - 1000, 0, "d");
		// Twenty-five messages for 1004, nine days back and 1 ms apart, so m24 is the newest and a
		// first chat page of 20 leaves m0 to m4 for the older load.
		for (int i = 0; i < 25; i++) msg("1004", "m" + i, now - 9 * day + i, 1, "e" + i);
		ListView list = show(5, R.id.ims_history);
		waitFor("history", () -> list.getCount() == 4);
		// Rows run newest first, each with the name, the last body and, only where the header view
		// is visible, the day header; 5551234 falls under 1003's Today header, so its header stays
		// hidden, and older days use dd, MMM yyyy.
		String[] want = {"1003 latest Today", "5551234 same day", "1002 newer Yesterday",
				"1004 m24 " + new SimpleDateFormat("dd, MMM yyyy").format(now - 9 * day)};
		for (int i = 0; i < 4; i++) {
			View r = list.getAdapter().getView(i, null, list);
			String header = r.findViewById(R.id.header).getVisibility() == View.VISIBLE ? " " + text(r, R.id.pcl_header) : "";
			assertEquals(want[i], text(r, R.id.pcl_name) + " " + text(r, R.id.pcl_duration) + header);
		}
		((EditText) gui.findViewById(R.id.searchText)).setText("555");
		waitFor("search", () -> list.getCount() == 1 && row(list, 0, R.id.pcl_name).equals("5551234"));
		((EditText) gui.findViewById(R.id.searchText)).setText("");
		waitFor("all again", () -> list.getCount() == 4);
		ListView c = chat("1004").messageList;
		waitFor("page", () -> c.getCount() == 20);
		// Selecting position 0 must load the five older messages, so m0 becomes row 0.
		c.setSelection(0);
		waitFor("older", () -> c.getCount() == 25);
		assertEquals("m0", row(c, 0, R.id.message_he));
	}

	@Test
	public void messageIsRetransmittedUntilAcknowledgedThenExpires() throws Exception {
		startRegistered("1234", "1001", "secret1");
		DatagramSocket sw = socket();
		// The app's SIP server address is pointed at this socket, so this test sees MESSAGE
		// requests as the switch would.
		manager().sipServer = (InetSocketAddress) sw.getLocalSocketAddress();
		// retransmitThread is private, so reflection reads it; the test interrupts it after each
		// copy it receives.
		Field f = SignallingManager.class.getDeclaredField("retransmitThread");
		f.setAccessible(true);
		Thread t = (Thread) f.get(manager());
		CallLogEntry2 a = new CallLogEntry2();
		a.number = "5551111"; a.body = "a"; a.status = -1;
		manager().sendMessage(a);
		// Five copies of a's MESSAGE are expected, then none within 500 ms.
		for (int i = 0; i < 5; i++) {
			take(sw, "MESSAGE sip:5551111");
			t.interrupt();
		}
		silent(sw);
		CallLogEntry2 b = new CallLogEntry2();
		b.number = "5552222"; b.body = "b"; b.status = -1;
		manager().sendMessage(b);
		// A 100 Trying reply must set b.status to 100, and after one more interrupt no copy
		// follows.
		answer(sw, take(sw, "MESSAGE sip:5552222"), "100 Trying");
		waitFor("ack", () -> b.status == 100);
		t.interrupt();
		silent(sw);
		sw.close();
	}

	@Test
	public void duplicatesUnreadCountsAndSearch() {
		// The four direction-1 rows for 1002 include two with callerId x, and the count must be 3;
		// the direction-0 row and the other numbers' rows do not add to it.
		msg("1002", "hi", 1000, 1, "x");
		msg("1002", "hi", 2000, 1, "x");
		msg("1002", "hi", 3000, 1, "y");
		msg("1002", "mine", 4000, 0, null);
		msg("1003", "other", 5000, 1, "z");
		msg("1002", "last", 6000, 1, "w");
		msg("2002", "elsewhere", 7000, 1, "v");
		assertEquals(3, db().getUnreadCount("1002"));
		db().markNotificationsRead("1002");
		assertEquals(0, db().getUnreadCount("1002"));
		assertEquals(1, db().getUnreadCount("1003"));
		// "100" matches 1002 and 1003 but not 2002, so two conversation rows come back; the first
		// holds 1003's body and time in columns 2 and 4.
		Cursor c = db().searchConversations("100");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("1003 other 5000", c.getString(1) + " " + c.getString(2) + " " + c.getLong(4));
		c.close();
	}
}

/*
 * Tests phone-book sync and the contact screens. BOOK is a static list shared by the tests and the
 * Contacts provider, which answers contact queries from it and deletes rows by number. The Before
 * method clears BOOK and registers the provider. Each test fills BOOK with add(), registers via
 * startRegistered, and then reads the result from DatabaseHelper's subscriber numbers, from
 * switchReplacement's log of contact queries, and from the friends and favourites lists opened
 * from the main menu.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.SwitchTestBase;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest extends SwitchTestBase {
	/**
	 * Iteration in query works on a snapshot, so add, set or removeIf running at the same time
	 * cannot throw ConcurrentModificationException.
	 */
	static final List<Object[]> BOOK = new CopyOnWriteArrayList<>();
	ITelMobileDialerGUI gui;

	/** The phone book: rows {contact id, name, starred, number}; every contact has a photo. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Matches by the first path segment. data gives all rows when sel is null, else rows whose
		 * contact id equals args[0]. phone_lookup gives rows whose number equals the second
		 * segment exactly. A bare contacts path gives starred rows, skipping a row whose id equals
		 * the last match, so a contact appears once only if its rows are adjacent. Otherwise a
		 * three-segment path ending in photo gives rows of that contact id.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			MatrixCursor c = new MatrixCursor(cols);
			Object last = null;
			for (Object[] r : BOOK) {
				String p = path.get(0);
				if (p.equals("data") ? sel == null || args[0].equals("" + r[0]) : p.equals("phone_lookup") ? r[3].equals(path.get(1))
						: p.equals("contacts") && path.size() == 1 && r[2].equals(1) && !r[0].equals(last)
						|| path.size() == 3 && path.get(2).equals("photo") && path.get(1).equals("" + r[0])) {
					last = r[0];
					Object[] v = new Object[cols.length];
					for (int i = 0; i < cols.length; i++) {
						String k = cols[i];
						// Columns ending in _id get the contact id, display_name the name, lookup
						// "k" plus the id, data1 the number and data15 a one-byte array; any other
						// column is null. E.g. {2, "Bob", 1, "5550101"} read as {_id,
						// display_name, data1} gives {2, "Bob", "5550101"}.
						v[i] = k.endsWith("_id") ? r[0] : k.equals("display_name") ? r[1] : k.equals("lookup") ? "k" + r[0] : k.equals("data1") ? r[3] : k.equals("data15") ? new byte[] {1} : null;
					}
					c.addRow(v);
				}
			}
			return c;
		}

		public int delete(Uri uri, String sel, String[] args) {
			// Removes every row whose number equals args[0], ignoring uri and sel, so args must
			// hold the number first; it returns 1 whatever was removed.
			BOOK.removeIf(r -> r[3].equals(args[0]));
			// Notifies Contacts.CONTENT_URI so observers of the contacts read the book again.
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
			return 1;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String sel, String[] args) {
			return 0;
		}
	}

	@Before
	public void phoneBook() {
		// BOOK is static, so it is emptied before each test.
		BOOK.clear();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	private static void add(Object... row) {
		BOOK.add(row);
	}

	private List<String> subscribers() {
		return DatabaseHelper.getInstance(app).getSubscriberNumbers();
	}

	/**
	 * Builds a fresh main activity on every call and waits until the list exists and its adapter
	 * has at least one row, so it cannot open a list expected to be empty.
	 */
	private ListView open(int menu, int list) throws Exception {
		gui = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
		shadowOf(gui).clickMenuItem(menu);
		ListView[] v = new ListView[1];
		waitFor("list", () -> (v[0] = (ListView) gui.findViewById(list)) != null && v[0].getAdapter() != null && v[0].getAdapter().getCount() > 0);
		return v[0];
	}

	private static String text(ListView list, int row, int view) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText().toString();
	}

	@Test
	public void subscribersFromThePhoneBookBecomeFriendsUntilDeleted() throws Exception {
		// Only 1002 becomes a subscriber; Bob's number reaches the switch without its dash, as the
		// log check for 5550199 shows.
		add(1, "Ann", 0, "1002");
		add(2, "Bob", 0, "555-0199");
		startRegistered("1234", "1001", "secret1");
		waitFor("sync", () -> switchReplacement.log().toString().contains("contact query 5550199"));
		waitFor("subscriber", () -> subscribers().size() == 1);
		assertEquals("[1002]", subscribers().toString());
		ListView friends = open(4, R.id.friend_list);
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals("Ann", text(friends, 0, R.id.name));
		// Ann saved again under a new contact id keeps her subscriber row and her photo
		BOOK.set(0, new Object[] {7, "Ann", 0, "1002"});
		// The view built after the id change must still show a photo instead of the placeholder.
		assertNotEquals(R.drawable.pic_phonebook_no_image, icon(friends.getAdapter().getView(0, null, friends), R.id.contact_image));
		// Deleting through the resolver removes 1002 from BOOK and notifies; the subscriber table
		// and the friends list must then both empty.
		app.getContentResolver().delete(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "data1=?", new String[] {"1002"});
		waitFor("removal", () -> subscribers().isEmpty() && friends.getAdapter().getCount() == 0);
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void starredContactsShowWithFreeCallIconAndTapCallsOrOffersNumbers() throws Exception {
		// Only starred contacts are favourites, so Cy is left out; Bob's two numbers sit on
		// adjacent rows and fold into one entry.
		add(1, "Ann", 1, "1002");
		add(2, "Bob", 1, "5550101");
		add(2, "Bob", 1, "+44 20 7946 0321");
		add(3, "Cy", 0, "1003");
		startRegistered("1234", "1001", "secret1");
		waitFor("sync", () -> subscribers().size() == 2);
		ListView list = open(3, R.id.favorite);
		assertEquals(2, list.getAdapter().getCount());
		View ann = list.getAdapter().getView(0, null, list);
		View bob = list.getAdapter().getView(1, null, list);
		assertEquals("Bob", text(list, 1, R.id.tvName));
		// The subscriber Ann gets the free-call icon, and Bob, who is not a subscriber, gets the
		// transparent one.
		assertEquals(R.drawable.ic_phonebook_inaani, icon(ann, R.id.callfree));
		assertEquals(R.drawable.ic_phonebook_transparent, icon(bob, R.id.callfree));
		assertEquals(R.drawable.pic_phonebook_no_image, icon(ann, R.id.contact_image));
		// Tapping a contact with one number starts CallFrameGUIActivity with that number.
		ann.performClick();
		Intent[] call = new Intent[1];
		waitFor("call", () -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(CallFrameGUIActivity.class.getName(), call[0].getComponent().getClassName());
		assertEquals("1002", call[0].getStringExtra("number"));
		// A contact with several numbers opens a chooser that lists them in BOOK order; picking
		// item 1 puts "+44 20 7946 0321" into number_field with the spaces removed.
		bob.performClick();
		assertEquals("[5550101, +44 20 7946 0321]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("+442079460321", ((TextView) gui.findViewById(R.id.number_field)).getText().toString());
	}

	@Test
	public void syncAsksOnlyNewNumbersOnceAndDropsGoneSubscribers() throws Exception {
		// Both 1002 and 1003 are stored as subscribers, then Cy is removed from BOOK, and Bob is
		// added twice with numbers that differ only in punctuation.
		add(3, "Cy", 0, "1003");
		add(1, "Ann", 0, "1002");
		DatabaseHelper.getInstance(app).addSubscriber("1002");
		DatabaseHelper.getInstance(app).addSubscriber("1003");
		BOOK.remove(0);
		add(2, "Bob", 0, "(555) 0199");
		add(2, "Bob", 0, "555-0199");
		startRegistered("1234", "1001", "secret1");
		waitFor("sync", () -> queries().endsWith("1003 (type 1)"));
		// The log starts with "* (type 0)", then 5550199 once with type 0 and 1003 with type 1;
		// 1002, still in the book and already a subscriber, is not queried, and 1003 is then gone
		// from the subscribers.
		assertEquals("* (type 0)5550199 (type 0)1003 (type 1)", queries());
		assertEquals("[1002]", subscribers().toString());
	}

	private String queries() {
		StringBuilder s = new StringBuilder();
		for (String l : switchReplacement.log()) {
			if (l.startsWith("contact query ")) {
				// Appends the text from index 14, just past "contact query ", through the first
				// ')', e.g. "contact query 1003 (type 1)" gives "1003 (type 1)"; a matching line
				// with no ')' makes append throw.
				s.append(l, 14, l.indexOf(')') + 1);
			}
		}
		return s.toString();
	}
}

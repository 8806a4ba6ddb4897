/*
 * Chat screen for one number. onCreate records the number in the static activeNumber, then builds
 * the message list, the input, the emoticon pad and the options panel. It shows presence, balance
 * and registration state, registers a status receiver and starts loader 0, whose
 * MessageCursorLoader fills the list one page at a time. Sending and option commands are not
 * carried out here; they are broadcast to the service on the dialer GUI action.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * The chat with one number (intent extra "number"), shown 20 messages a page.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks
{
	/**
	 * Static flags shared by every instance; isOpen is true only between onResume and onPause.
	 */
	public static volatile boolean refreshNeeded, isOpen;
	/**
	 * Static: the chat created or resumed most recently sets it, and the send button reads it as
	 * the recipient.
	 */
	public static String activeNumber;

	DatabaseHelper dbHelper;
	/**
	 * pageCount * 20 messages are loaded; MessageCursorLoader writes messageCount on its thread.
	 */
	volatile int pageCount = 1;
	volatile int messageCount = 0;
	/**
	 * Also true while a load runs, so binding the top row doesn't restart the loader again.
	 */
	volatile boolean allMessagesLoaded = true;
	int scrollPosition = 0;
	ListView messageList;
	ImageView presenceStateImage;
	View emoPadView;
	boolean emoPadVisible = false;
	View optionsPanel;

	private String number;
	private EditText messageText;
	private TextView balanceText;
	private ImageView registrationImage;
	private ImsMessageAdapter adapter;
	private BroadcastReceiver statusReceiver;
	/**
	 * Set when onCreateLoader grows the page count; cleared in onLoadFinished once the scroll
	 * position has been kept.
	 */
	private boolean loadingOlder = false;
	/**
	 * Row count of the previous finished load; it shows how many older rows a new page added
	 * above.
	 */
	private int shownCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("number");
		// With no number the screen closes before any view or receiver exists; statusReceiver
		// stays null, so onDestroy skips unregistering.
		if (number == null)
		{
			finish();
			return;
		}
		// Set before the loader starts, since MessageCursorLoader reads it.
		activeNumber = number;
		setContentView(R.layout.ims_send_message);
		dbHelper = DatabaseHelper.getInstance(this);

		findViewById(R.id.chat_root).setOnClickListener(new ActivityClickHandler(this));
		messageList = (ListView) findViewById(R.id.message_list);
		adapter = new ImsMessageAdapter(this);
		messageList.setAdapter(adapter);

		messageText = (EditText) findViewById(R.id.message_text);
		messageText.setOnEditorActionListener(new EditorActionHandler(this));
		emoPadView = findViewById(R.id.emo_pad);
		findViewById(R.id.emo_button).setOnClickListener(new EmoPadToggleListener(this));
		optionsPanel = findViewById(R.id.options_panel);
		findViewById(R.id.options_button).setOnClickListener(new OptionsClickListener(this));

		presenceStateImage = (ImageView) findViewById(R.id.presence_state);
		// Presence codes: 1 online, 2 busy, 3 away; any other value, including unknown, shows
		// offline.
		int state = dbHelper.getPresenceState(number);
		if (state == 1)
		{
			presenceStateImage.setImageResource(android.R.drawable.presence_online);
		}
		else if (state == 2)
		{
			presenceStateImage.setImageResource(android.R.drawable.presence_busy);
		}
		else if (state == 3)
		{
			presenceStateImage.setImageResource(android.R.drawable.presence_away);
		}
		else
		{
			presenceStateImage.setImageResource(android.R.drawable.presence_offline);
		}

		balanceText = (TextView) findViewById(R.id.balance);
		registrationImage = (ImageView) findViewById(R.id.registration_image);
		// Until a balance is known, the text stays as the layout sets it.
		if (SignallingManager.balance != null)
		{
			updateBalance(SignallingManager.balance);
		}
		updateRegistrationImage(SignallingManager.registered);

		String name = ContactImageLoader.getContactName(this, number);
		// The title is "Name (number)" when the contact has a non-empty name, otherwise the bare
		// number.
		messageList.post(new InfoTextUpdater(this, (name != null && !name.equals("")) ? name + " (" + number + ")" : number));

		statusReceiver = new StatusBroadcastReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOpen = true;
		// Reassigned because another chat may have replaced the static value while this one was in
		// the background.
		activeNumber = number;
		// also notifies MESSAGES_URI, so the list reloads with what arrived while away
		dbHelper.markNotificationsRead(number);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isOpen = false;
	}

	@Override
	protected void onDestroy()
	{
		if (statusReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Handles the send button, the emoticon buttons (their tag is the code to insert) and a tap
	 * outside the options buttons, which closes the options panel.
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.send_button)
		{
			String text = messageText.getText().toString().trim();
			// Trimmed, so a message of only spaces is dropped without sending and the field keeps
			// its text.
			if (text.length() == 0)
			{
				return;
			}
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			// The array is [recipient, text]; GuiReceiver drops arrays with fewer than two
			// entries.
			intent.putExtra("sendmessage", new String[] {activeNumber, text});
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			messageText.setText("");
		}
		else if (v.getId() == R.id.options_panel)
		{
			optionsPanel.setVisibility(View.GONE);
		}
		else if (v.getTag() instanceof String)
		{
			// getSelectionStart is -1 when there is no cursor, so the emoticon code is then
			// inserted at the start.
			int start = Math.max(messageText.getSelectionStart(), 0);
			messageText.getText().insert(start, (String) v.getTag());
		}
	}

	void hideKeyboard()
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
	}

	Animation getOptionsAnimation()
	{
		return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	}

	void sendCommand(String key, String value)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	void updateBalance(String balance)
	{
		balanceText.setText(balance);
	}

	void updateRegistrationImage(boolean registered)
	{
		registrationImage.setImageResource(registered ? R.drawable.active : R.drawable.inactive);
	}

	/**
	 * Example: the first load has pageCount 1 and messageCount 0, and 0 >= 20 is false, so one
	 * page of 20 is asked for. If 20 rows come back, the next restart finds 20 >= 20, so pageCount
	 * becomes 2 and loadingOlder is set.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		// A restart with a full page means older messages were asked for.
		if (messageCount >= pageCount * 20)
		{
			pageCount++;
			loadingOlder = true;
		}
		allMessagesLoaded = true;
		return new MessageCursorLoader(this, this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// Only a full page clears the flag. With pageCount 2, 40 rows leave it false, so binding
		// the top row can ask for a third page; 35 rows set it true.
		allMessagesLoaded = messageCount < pageCount * 20;
		adapter.swapCursor((Cursor) data);
		// Example: shownCount 20 and 35 rows now loaded give scrollPosition 15, the row that was
		// at the top before the older page arrived.
		if (loadingOlder)
		{
			// keeps the row that was on top in place
			scrollPosition = Math.max(messageCount - shownCount, 0);
			loadingOlder = false;
		}
		else
		{
			// A first or refreshed load scrolls to the newest message; with no messages the value
			// is -1.
			scrollPosition = messageCount - 1;
		}
		shownCount = messageCount;
		// Posted so the scroll runs after the list has taken the new cursor.
		messageList.post(new ScrollToPositionTask(this));
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		adapter.swapCursor(null);
	}
}

/*
 * Binds the conversation-history cursor to rows that show a date header, contact name or number,
 * photo, last message, time, direction icon and unread badge. bindView also records the list's
 * scroll position into HistoryFragment and restarts loader 0 when the last row is bound, which is
 * how more history is pulled in. HistoryFragment.onLoadFinished later restores that position.
 * Contact names and photos are looked up once per number and kept in two maps for the adapter's
 * life.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.itelmobiledialer.util.MessageFormatter;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class HistoryAdapter extends android.support.v4.widget.CursorAdapter {
	final HistoryFragment parent;
	/**
	 * Keyed by number. A null lookup result is stored too, and containsKey rather than a null
	 * check tells a cached null from a missing entry, so unknown numbers are not looked up again.
	 */
	private HashMap numberNameCache = new HashMap();
	private HashMap bitmapCache = new HashMap();

	public HistoryAdapter(HistoryFragment frag) {
		super(frag.getActivity(), null, false);
		parent = frag;
	}

	@Override
	public final View newView(Context context, Cursor cursor, android.view.ViewGroup viewGroup) 
	{
		View view = parent.getLayoutInflater(parent.savedState).inflate(R.layout.ims_history_items, null);
		HistoryViewHolder holder = new HistoryViewHolder();
		holder.headerText = (TextView)(view.findViewById(R.id.pcl_header));
		holder.name = (TextView) (view.findViewById(R.id.pcl_name));
		holder.typeIcon = (ImageView)(view.findViewById(R.id.pcl_type));
		holder.number = (TextView) (view.findViewById(R.id.pcl_number));
		holder.time = (TextView) (view.findViewById(R.id.pcl_time));
		holder.contactImage = (ImageView) (view.findViewById(R.id.contact_image));
		holder.message = (TextView) (view.findViewById(R.id.pcl_duration));
		holder.notification = (TextView) (view.findViewById(R.id.notification));
		holder.content = (LinearLayout) (view.findViewById(R.id.pcl_content));
		holder.headerLayout = (LinearLayout) (view.findViewById(R.id.header));

		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(View view, Context ct, Cursor data)
	{
		// Remember the scroll position and reload when the last row is bound
		parent.firstVisiblePosition = parent.historyList.getFirstVisiblePosition();
		View v = parent.historyList.getChildAt(0);
		parent.topOffset = (v == null) ? 0 : v.getTop();
		// Binding the last row restarts the loader unless the last reload returned no new rows.
		if (data.getPosition() == parent.totalCount - 1 && !parent.exhausted) {
			parent.getLoaderManager().restartLoader(0, null, parent);
		}
		HistoryViewHolder holder = ((HistoryViewHolder) view .getTag());
		
		String number = data.getString(data.getColumnIndex("number"));
		String messageContent = data.getString(data.getColumnIndex("messagecontent"));
		int type = data.getInt(data.getColumnIndex("messagetype"));
		long date = data.getLong(data.getColumnIndex("date"));
		long threadId = data.getLong(data.getColumnIndex(BaseColumns._ID));
		
		int curPos = data.getPosition();

		DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
		String currentDate = sdf.format(data.getLong(data
				.getColumnIndex("date")));
		String previousDate = "";
		// For the first row, moveToPosition(-1) returns false, previousDate stays empty and the
		// row gets a header.
		if (data.moveToPosition(curPos - 1)) {
			previousDate = sdf.format(data.getLong(data
					.getColumnIndex("date")));
		}

		// Puts the cursor back on the bound row, leaving it where the adapter placed it.
		data.moveToPosition(curPos);
		boolean group = true;

		// A header shows unless the previous row falls on the same day; two messages at 09:00 and
		// 18:00 on one day give a header only above the first of them.
		if (!previousDate.equalsIgnoreCase("")) {
			if (currentDate.equalsIgnoreCase(previousDate)) {
				group = false;
			}
		}

		if (group) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			DateFormat headerFormat = new SimpleDateFormat("dd, MMM yyyy");
			String headerLabel = headerFormat.format(date);
			String today = headerFormat.format(new Date());
			// Yesterday is now minus 86,400,000 ms, formatted to a day. Labels that match neither
			// today nor yesterday stay as the formatted date.
			String yesterday = headerFormat.format(new Date(System.currentTimeMillis()
					- 24 * 60 * 60 * 1000));
			if (headerLabel.equals(today)) {
				headerLabel = "Today";
			} else if (headerLabel.equals(yesterday)) {
				headerLabel = "Yesterday";
			}

			holder.headerText.setText(headerLabel);
		} 
		else
		{
			holder.headerLayout.setVisibility(View.GONE);
		}

		DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		holder.time.setText(dateFormat.format(new Date(date)));

		// messagetype 1 is incoming and 0 is outgoing; other values leave the icon background
		// unchanged.
		if (type == 1) {
			holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
		} else if (type == 0) {
			holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
		}
		
		String name;
		if(!numberNameCache.containsKey(number))
		{
			name = ContactImageLoader.getContactName(parent.getActivity(), number);
			numberNameCache.put(number, name);
		}
		else
		{
			name = (String)numberNameCache.get(number);
		}

		// With a contact name, the second line shows the number; without one, the number moves to
		// the first line and the second reads "Unknown".
		if (name != null && !name.equals("")) 
		{
			holder.name.setText(name);
			holder.number.setText(number);
		} 
		else
		{
			holder.name.setText(number);
			holder.number.setText("Unknown");
		}
		
		Bitmap bitmap;
		if(!bitmapCache.containsKey(number))
		{
			bitmap = ContactImageLoader.getPhotoByNumber(parent.getActivity(), number);
			bitmapCache.put(number, bitmap);
		}
		else
		{
			bitmap = (Bitmap)bitmapCache.get(number);
		}

		if (bitmap == null)
		{
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		} 
		else
		{
			holder.contactImage.setImageBitmap(bitmap);
		}

		holder.message.setText(MessageFormatter.format(ct, messageContent));

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(parent.getActivity());
		int notificationcount = databaseHelper.getUnreadCount(number);
		if (notificationcount > 0) 
		{
			holder.notification.setVisibility(View.VISIBLE);
			holder.notification.setText(String.valueOf(notificationcount));
		} 
		else 
		{
			holder.notification.setVisibility(View.GONE);
		}

		// The listener goes on the content area, not the whole row, and carries the row's _ID as
		// the thread id.
		holder.content.setOnClickListener(new HistoryClickListener(this, threadId, number));
	}
	
	/**
	 * Returning false makes the list ask isEnabled for each position; the base implementation
	 * still reports every position as enabled.
	 */
	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}
}

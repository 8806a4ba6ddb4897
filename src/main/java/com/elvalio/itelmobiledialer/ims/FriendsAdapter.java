/*
 * Binds each row of the subscriber presence cursor to a contact row. newView inflates the layout
 * once and caches its views in a ContactViewHolder, and bindView fills those views from the row's
 * number, presence state and note. The display name and photo come from the phone's contacts by
 * number, and the unread badge comes from DatabaseHelper. Every bind attaches a fresh
 * ContactClickListener for that number. The cursor starts as null and FriendsFragment supplies it
 * later through swapCursor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;
import com.elvalio.itelmobiledialer.util.MessageFormatter;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class FriendsAdapter extends android.support.v4.widget.CursorAdapter
{
	
	final FriendsFragment parent;

	public FriendsAdapter(FriendsFragment parent)
	{
		// Starts with no cursor and autoRequery off; rows appear only after the fragment swaps in
		// the loader's cursor.
		super(parent.getActivity(), null, false);
		this.parent = parent;
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, android.view.ViewGroup viewGroup)
	{
		// Inflates through the fragment's inflater with its saved state; with a null root, the row
		// keeps no layout params from the list.
		View view = parent.getLayoutInflater(parent.savedState).inflate(R.layout.ims_contact_row, null);
		ContactViewHolder holder = new ContactViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.state = (ImageView) (view.findViewById(R.id.state));
		holder.status = (TextView) (view.findViewById(R.id.status));
		holder.notification = (TextView) (view.findViewById(R.id.notification));
		holder.contactImage = (ImageView) (view.findViewById(R.id.contact_image));
		view.setTag(holder);
		return view;
	}

	@Override
	public final void bindView(View view, Context ct, Cursor data) 
	{
		final ContactViewHolder holder = ((ContactViewHolder) view.getTag());

		String number = data.getString(data.getColumnIndex("number"));
		int status = data.getInt(data.getColumnIndex("presencestate"));
		String presenceNote = data.getString(data
				.getColumnIndex("presencenote"));
		String name = ContactImageLoader.getContactName(ct, number);

		// A null or empty contact name falls back to the raw number, so the name field is set in
		// both cases.
		if (name != null && !name.equals("")) 
		{
			holder.name.setText(name);
		}
		else
		{
			holder.name.setText(number);
		}
		
		holder.status.setText(MessageFormatter.format(ct, presenceNote));

		// presencestate codes are 1 online, 2 busy and 3 away; 0 or any other value shows offline,
		// so 5 gives the offline icon.
		if (status == 1)
		{
			holder.state.setBackgroundResource(android.R.drawable.presence_online);
		} 
		else if (status == 3) 
		{
			holder.state.setBackgroundResource(android.R.drawable.presence_away);
		}
		else if (status == 2)
		{
			holder.state.setBackgroundResource(android.R.drawable.presence_busy);
		}
		else 
		{
			holder.state.setBackgroundResource(android.R.drawable.presence_offline);
		}
		// Looked up by the number, as the name is. A null result falls back to the placeholder,
		// which also clears a recycled row's old photo.
		Bitmap bitmap = ContactImageLoader.getPhotoByNumber(parent.getActivity(), number);
		if (bitmap == null) 
		{
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		else 
		{
			holder.contactImage.setImageBitmap(bitmap);
		}

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(parent.getActivity());
		int notificationcount = databaseHelper.getUnreadCount(number);
		String countText = String.valueOf(notificationcount);

		// A zero count hides the badge; setting GONE explicitly matters because a recycled row may
		// still show an older count.
		if (notificationcount > 0) 
		{
			holder.notification.setVisibility(View.VISIBLE);
			holder.notification.setText(countText);
		}
		else 
		{
			holder.notification.setVisibility(View.GONE);
		}

		view.setOnClickListener(new ContactClickListener(this, number));
	}
}

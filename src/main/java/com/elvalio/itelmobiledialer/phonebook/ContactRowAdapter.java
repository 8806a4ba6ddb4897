/*
 * Binds starred-contact rows from a contacts cursor into list items for ShowFavoriteFragment.
 * newView inflates a row once and keeps its three child views in a ContactRowHolder tag, and
 * bindView reuses that holder to set the name, a marker icon and a photo for each cursor position.
 * Photos are cached per lookup key, and what is shown depends on the fragment's scroll listener.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.itelmobiledialer.util.ContactImageLoader;

import java.util.HashMap;

final class ContactRowAdapter extends android.support.v4.widget.CursorAdapter {
    /**
     * Maps lookup key to loaded Bitmap, null entries included, so each contact's photo is loaded
     * at most once per adapter.
     */
    private HashMap imageCache;
    final ShowFavoriteFragment fragment;

    public ContactRowAdapter(ShowFavoriteFragment fragment) {
        // Starts with no cursor; the fragment's loader supplies one through swapCursor, and the
        // true flag turns on CursorAdapter's automatic requery.
        super(fragment.getActivity(), null, true);
        this.fragment = fragment;
        this.imageCache = new HashMap();
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ContactRowHolder holder = (ContactRowHolder)view.getTag();
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
        holder.nameView.setText(name);
        // The marker shows only while signalling is registered and the local database knows this
        // lookup key; appContext comes from the fragment's onCreateView.
        if(SignallingManager.registered && DatabaseHelper.getInstance(ShowFavoriteFragment.appContext).hasLookupKey(lookupKey)) {
            holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
        }
        else {
            holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
        }

        // The photo is loaded or read from the cache before the scroll check below, so a fling
        // only changes what is displayed, not whether loading happens.
        Bitmap photo = null;
        if(!this.imageCache.containsKey(lookupKey)) {
            photo = ContactImageLoader.loadImage(this.fragment.getActivity(), lookupKey);
            this.imageCache.put(lookupKey, photo);
        }
        else {
            photo = (Bitmap) this.imageCache.get(lookupKey);
        }

        // skip loading photos while the list is flinging
        if(this.fragment.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING && photo != null) {
            holder.contactImage.setImageBitmap(photo);
        }
        else {
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }

        view.setOnClickListener(new RowClickListener(this, name, contactId));
    }

    @Override
    public final View newView(Context context, Cursor cursor, android.view.ViewGroup viewGroup) {
        View row = this.fragment.getLayoutInflater(this.fragment.savedState).inflate(R.layout.phonebook_contact_row, null);
        ContactRowHolder holder = new ContactRowHolder();
        holder.nameView = (TextView) row.findViewById(R.id.tvName);
        holder.callFreeIcon = (ImageView) row.findViewById(R.id.callfree);
        holder.contactImage = (ImageView) row.findViewById(R.id.contact_image);
        row.findViewById(R.id.header).setVisibility(View.GONE);
        row.setTag(holder);
        return row;
    }
}

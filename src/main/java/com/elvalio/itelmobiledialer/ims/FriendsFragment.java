package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.ImageScrollListener;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public final class FriendsFragment extends Fragment implements android.support.v4.app.y 
{
	private ViewGroup rootView = null;
	private ListView friendList = null;
	DatabaseHelper imsDb;
	Bundle savedState = null;
	
	private FriendsAdapter adapter;
	private ImageScrollListener scrollListener;
	
	public static Fragment newInstance() {
		return new FriendsFragment();
	}
	
	@Override
	public final void a(android.support.v4.content.f loader) {
		adapter.c (null);
	}

	@Override
	public final void a(android.support.v4.content.f loader, Object data) {
		// FriendsCursorLoader returns a Cursor or null, so this cast holds.
		Cursor cursor = (Cursor) data;
		adapter.c (cursor);
	}

	@Override
	public final android.support.v4.content.f a() {
		// Each load queries the subscriber presence list again.
		return new FriendsCursorLoader(this, this.c());
	}
	
	/**
	 * friendList is assigned in a(LayoutInflater, Bundle); that must have run first or the calls
	 * below throw a NullPointerException.
	 */
	@Override
	public final void b(Bundle savedInstanceState) {
		super.b (savedInstanceState);
		imsDb = DatabaseHelper.getInstance(c());
		adapter = new FriendsAdapter(this);
		// The same adapter feeds both the list and the scroll listener.
		scrollListener = new ImageScrollListener (adapter);
		
		friendList.setOnScrollListener(scrollListener);
		friendList.setAdapter(adapter);
	}
	
	@Override
	public final View a(LayoutInflater inflater, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		friendList = (ListView) rootView.findViewById(R.id.friend_list);
		return rootView;
	}
	
	@Override
	public final void a(Bundle savedInstanceState)
	{
		super.a (savedInstanceState);
		savedState = savedInstanceState;
		g().a (0, this);
	}
}

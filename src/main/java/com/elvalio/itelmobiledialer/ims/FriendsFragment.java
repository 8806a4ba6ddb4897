/*
 * Shows the friend list. onCreate starts loader 0, onCreateView inflates the layout and finds the
 * list, and onActivityCreated opens the database, builds the adapter and attaches it with an
 * ImageScrollListener. FriendsCursorLoader reads imsDb and returns a presence cursor, which
 * onLoadFinished swaps into the adapter. onLoaderReset swaps in null so the adapter drops the old
 * cursor. The loader callbacks and the loader itself rely on adapter and imsDb, which are set in
 * onActivityCreated.
 */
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

public final class FriendsFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks 
{
	private ViewGroup rootView = null;
	private ListView friendList = null;
	DatabaseHelper imsDb;
	/**
	 * Saved instance state from onCreate, which the adapter passes to getLayoutInflater when it
	 * inflates rows.
	 */
	Bundle savedState = null;
	
	private FriendsAdapter adapter;
	private ImageScrollListener scrollListener;
	
	public static Fragment newInstance() {
		return new FriendsFragment();
	}
	
	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) {
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		adapter.swapCursor(cursor);
	}

	@Override
	public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
		return new FriendsCursorLoader(this, this.getActivity());
	}
	
	/**
	 * friendList is assigned in onCreateView(LayoutInflater, ViewGroup, Bundle); that must have run first or the calls
	 * below throw a NullPointerException.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imsDb = DatabaseHelper.getInstance(getActivity());
		adapter = new FriendsAdapter(this);
		scrollListener = new ImageScrollListener (adapter);
		
		friendList.setOnScrollListener(scrollListener);
		friendList.setAdapter(adapter);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		friendList = (ListView) rootView.findViewById(R.id.friend_list);
		return rootView;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Loader id 0 is this fragment's only loader, and this fragment receives its callbacks.
		getLoaderManager().initLoader(0, null, this);
	}
}

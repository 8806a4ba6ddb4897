/*
 * Hosts the message-history list and its search box. onCreate starts loader 0, onCreateView
 * inflates the layout and hooks the search box to a SearchTextWatcher, and onActivityCreated finds
 * the list and attaches a HistoryAdapter with an ImageScrollListener. HistoryCursorLoader fills
 * totalCount, and HistoryAdapter records firstVisiblePosition and topOffset while binding and
 * restarts the loader at the last row. onLoadFinished uses those shared fields to restore the
 * scroll position and to decide whether more loading is possible. The keyboard is hidden on resume
 * and on pause.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ImageScrollListener;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public final class HistoryFragment extends Fragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks
{
	private ViewGroup rootView = null;
	ListView historyList;
	EditText searchText;
	private Handler handler = null;
	Bundle savedState = null;
	String searchQuery;
	int firstVisiblePosition = 0;
	private int page = 1;
	private final int pageSize = 50;
	/**
	 * Row count of the latest load, set by HistoryCursorLoader; lastCount holds the count from the
	 * load before it.
	 */
	int totalCount = 0;
	private int lastCount = 0;
	int topOffset = 0;
	/**
	 * True after a reload returned the same row count as the previous one; it stops HistoryAdapter
	 * from restarting the loader at the last row.
	 */
	boolean exhausted = false;

	private android.support.v4.widget.CursorAdapter adapter;
	private ImageScrollListener scrollListener;

	public static Fragment newInstance()
	{
		return new HistoryFragment();
	}
	
	@Override
	public final void onLoaderReset(android.support.v4.content.Loader loader) 
	{
		adapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		adapter.swapCursor(cursor);
		// A changed count means new rows, so the remembered scroll spot is restored and another
		// reload is allowed. With lastCount 0 and totalCount 50, it restores and sets lastCount to
		// 50; a following load of 50 rows sets exhausted.
		if (totalCount != lastCount) {
			historyList.setSelectionFromTop(firstVisiblePosition, topOffset);
			lastCount = totalCount;
			page++;
			exhausted = false;
		}
		else {
			exhausted = true;
		}
	}
	
	@Override
	public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) 
	{
		return new HistoryCursorLoader (this, this.getActivity());
	}
	
	/**
	 * Needs searchText from onCreateView and an attached activity.
	 */
	private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
		(searchText.getWindowToken(), 0);
	}

	/**
	 * Empty text counts as no filter, so "" and null match each other. The loader restarts only when
	 * the query changes, and the result is always true.
	 */
	public final boolean applyFilter(String query) {
		if (TextUtils.isEmpty(query))
			query = null;

		if ((searchQuery == null && query == null) || (searchQuery != null && searchQuery.equals(query))) {
			return true;
		} 

		searchQuery = query;
		getLoaderManager().restartLoader(0, null, this);
		return true;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		
		historyList = (ListView)rootView.findViewById(R.id.ims_history);
		adapter = new HistoryAdapter(this);
		scrollListener = new ImageScrollListener (adapter);
		
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(adapter);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);		
		
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		return rootView;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  savedState = savedInstanceState;
	  getLoaderManager().initLoader(0, null, this);
	}
	
	public final void onClick(View v) 
	{
		
	}
	
	@Override
	public final void onResume() 
	{
		super.onResume();
		hideKeyboard();
	}
	
	@Override
	public final void onPause() 
	{
		super.onPause();
		hideKeyboard();
	}
}

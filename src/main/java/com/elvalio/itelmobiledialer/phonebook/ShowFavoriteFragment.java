/*
 * Shows the user's starred contacts in a list and drives their loading through the support
 * LoaderManager. onCreate starts loader 0, whose FavoriteContactsLoader runs the query, and
 * onLoadFinished and onLoaderReset swap the resulting cursor into the ContactRowAdapter built in
 * onCreateView. The fragment also holds package-visible state that the adapter reads: the scroll
 * listener, the saved-state bundle used to inflate rows and a static application context.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ImageScrollListener;

public final class ShowFavoriteFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {
    ImageScrollListener scrollListener;
    /**
     * Kept from onCreate so ContactRowAdapter.newView can pass it to getLayoutInflater.
     */
    Bundle savedState = null;
    /**
     * Static so the adapter can reach the database helper; reset on every onCreateView to the
     * application context, which outlives the fragment.
     */
    static Context appContext = null;
    private ViewGroup rootView = null;
    private Handler handler = null;
    private ContactRowAdapter adapter = null;
    private ListView listView = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ShowFavoriteFragment.appContext = inflater.getContext().getApplicationContext();
        this.rootView = (ViewGroup) inflater.inflate(com.elvalio.mobiledialer.city_telecom.oxygen.R.layout.phonebook_show_favorite, null);
        this.listView = (ListView) this.rootView.findViewById(com.elvalio.mobiledialer.city_telecom.oxygen.R.id.favorite);
        this.adapter = new ContactRowAdapter(this);
        this.scrollListener = new ImageScrollListener(this.adapter);
        this.listView.setOnScrollListener(this.scrollListener);
        this.listView.setAdapter(this.adapter);
        this.handler = new Handler();
        return this.rootView;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.savedState = bundle;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        // The loader starts here, before the adapter exists; results are delivered only once the
        // fragment has started, after onCreateView has built the adapter.
        this.getLoaderManager().initLoader(0, null, this);
    }

    // creates the loader for the starred contacts
    @Override
    public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        return new FavoriteContactsLoader(this, this.getActivity());
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        this.adapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        this.adapter.swapCursor(null);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.d("ShowFavoriteFragment", "In method onPause");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d("ShowFavoriteFragment", "In method onResume");
    }
}

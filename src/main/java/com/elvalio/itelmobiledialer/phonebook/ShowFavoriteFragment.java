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

public final class ShowFavoriteFragment extends Fragment implements android.support.v4.app.y {
    ImageScrollListener scrollListener;
    Bundle savedState = null;
    static Context appContext = null;
    private ViewGroup rootView = null;
    private Handler handler = null;
    private ContactRowAdapter adapter = null;
    private ListView listView = null;

    @Override
    public final View a(LayoutInflater inflater, Bundle bundle) {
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
    public final void b(Bundle bundle) {
        super.b(bundle);
    }

    @Override
    public final void a(Bundle bundle) {
        super.a(bundle);
        this.savedState = bundle;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        this.g().a(0, this);
    }

    // creates the loader for the starred contacts
    @Override
    public final android.support.v4.content.f a() {
        return new FavoriteContactsLoader(this, this.c());
    }

    @Override
    public final void a(android.support.v4.content.f loader, Object data) {
        Cursor cursor = (Cursor) data;
        this.adapter.c(cursor);
    }

    @Override
    public final void a(android.support.v4.content.f loader) {
        this.adapter.c(null);
    }

    @Override
    public final void o() {
        super.o();
        Log.d("ShowFavoriteFragment", "In method onPause");
    }

    @Override
    public final void n() {
        super.n();
        Log.d("ShowFavoriteFragment", "In method onResume");
    }

    @Override
    public final void h() {
    }
}

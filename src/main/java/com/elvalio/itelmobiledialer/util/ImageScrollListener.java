package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Keeps the list's scroll state so adapters can skip photos while flinging, and rebinds the rows
 * once the list comes to rest.
 */
public final class ImageScrollListener implements AbsListView.OnScrollListener {
    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ImageScrollListener(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return this.scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        int previous = this.scrollState;
        this.scrollState = state;
        if (state == SCROLL_STATE_IDLE && previous != SCROLL_STATE_IDLE && this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loads a cursor in the background and reloads it when the content behind a watched uri
 * changes. Subclasses run the query in loadInBackground and call watchCursor on its result.
 */
public abstract class ContextCursorLoader extends AsyncTaskLoader {
    private final ForceLoadContentObserver observer;
    private final ArrayList watchedUris = new ArrayList();
    private Cursor cursor;

    public ContextCursorLoader(Context context) {
        super(context);
        // created here, on the thread with a looper, not on the loading thread
        this.observer = new ForceLoadContentObserver();
    }

    @Override
    public abstract Cursor loadInBackground();

    protected void watchCursor(Cursor cursor, Uri uri) {
        if (cursor == null || uri == null) {
            return;
        }
        synchronized (this.watchedUris) {
            if (!this.watchedUris.contains(uri)) {
                getContext().getContentResolver().registerContentObserver(uri, true, this.observer);
                this.watchedUris.add(uri);
            }
        }
    }

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.cursor != null) {
            deliverResult(this.cursor);
        }
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor canceled = (Cursor) data;
        if (canceled != null && canceled != this.cursor && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
        synchronized (this.watchedUris) {
            if (!this.watchedUris.isEmpty()) {
                getContext().getContentResolver().unregisterContentObserver(this.observer);
                this.watchedUris.clear();
            }
        }
    }
}

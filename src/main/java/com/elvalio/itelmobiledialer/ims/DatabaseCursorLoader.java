/*
 * Subclasses supply only the query. This base class keeps the last cursor, replays it when loading
 * starts, and reloads when content changed or nothing is cached. It closes each cursor that is
 * replaced, canceled or left behind after reset. The observer registered on every loaded cursor
 * marks the loader's content as changed, which starts a new load.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * Loads a cursor from the app database off the main thread, as CursorLoader does for a content
 * provider: the result is kept and delivered again, and reloaded when the messages change.
 */
abstract class DatabaseCursorLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    DatabaseCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs on the loader thread.
     */
    abstract Cursor query(CallLogManager database);

    @Override
    public Cursor loadInBackground() {
        Cursor result = query(CallLogManager.getInstance(getContext()));
        if (result != null) {
            // Reading the count makes the cursor run its query here, on the loader thread, rather
            // than on first use from the UI.
            result.getCount();
            // Ties the cursor to MESSAGES_URI, so a change notice on that URI reaches the observer
            // below and forces a reload.
            result.setNotificationUri(getContext().getContentResolver(), CallLogManager.MESSAGES_URI);
            result.registerContentObserver(observer);
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor result) {
        // After reset nobody will take this cursor, so it is closed instead of kept.
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        // The old cursor is closed only after the new one has been delivered. The same cursor
        // delivered again by onStartLoading is left open.
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged reports a change that was seen while the loader was stopped.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load; a result it still produces goes to onCanceled, which closes
        // it.
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}

package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/**
 * Reaching the top of the chat loads the next older page (while there is one). Thumbnails are
 * not loaded during a fling.
 */
final class MessageScrollListener implements AbsListView.OnScrollListener {
    final SendMessageActivity activity;

    MessageScrollListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        activity.asyncImageLoader.setLoadingEnabled(scrollState != SCROLL_STATE_FLING);
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
                && !activity.atEnd && view.getCount() > 0) {
            activity.currentVersion++;
            SendMessageActivity.markPendingReload(activity);
            activity.getSupportLoaderManager().restartLoader(0, null, activity);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Remembers a list's scroll state, so adapters can skip loading pictures while it flings, and
 * rebinds the rows once it comes to rest so the skipped pictures load.
 */
public final class ScrollStateListener implements AbsListView.OnScrollListener {
    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ScrollStateListener(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        boolean wasFling = scrollState == SCROLL_STATE_FLING;
        scrollState = state;
        if (state == SCROLL_STATE_IDLE && wasFling) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

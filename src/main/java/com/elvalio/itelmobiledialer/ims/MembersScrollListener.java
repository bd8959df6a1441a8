/*
 * Stops picture loading in the member list while it flings and allows it in every other scroll
 * state.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.AbsListView;

/**
 * Pictures are not loaded while the member list flings.
 */
final class MembersScrollListener implements AbsListView.OnScrollListener {
    final GroupMembersFragment fragment;

    MembersScrollListener(GroupMembersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading turns back on when the list goes idle or is dragged by touch.
        fragment.imageLoader.setLoadingEnabled(scrollState != SCROLL_STATE_FLING);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

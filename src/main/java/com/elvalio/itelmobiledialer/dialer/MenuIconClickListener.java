package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/**
 * Tap on a More page icon: runs the action of the cell holding it (the cell's tag).
 */
final class MenuIconClickListener implements View.OnClickListener {

    final MorePageAdapter adapter;

    MenuIconClickListener(MorePageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        MorePageViewHolder holder = (MorePageViewHolder) ((View) v.getParent()).getTag();
        adapter.activity.performAction(holder.action);
    }
}

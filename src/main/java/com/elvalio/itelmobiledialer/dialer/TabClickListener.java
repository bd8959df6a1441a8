package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/**
 * Click on one tab of RootActivity's tab bar: shows that tab.
 */
final class TabClickListener implements View.OnClickListener {

    final RootActivity activity;
    final int tab;

    TabClickListener(RootActivity activity, int tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void onClick(View v) {
        activity.showTab(tab);
    }
}

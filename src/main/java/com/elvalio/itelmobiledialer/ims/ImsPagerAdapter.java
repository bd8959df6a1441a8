/*
 * A pager adapter that serves a fixed list of fragments, one page per list entry.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The fixed pages of the IM tab, in list order.
 */
final class ImsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Raw list; getItem casts each entry to Fragment.
     */
    final ArrayList fragments;

    ImsPagerAdapter(FragmentManager manager, ArrayList fragments) {
        super(manager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the list directly, so page order is list order.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}

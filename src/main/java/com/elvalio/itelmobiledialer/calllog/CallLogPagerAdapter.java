/*
 * Serves a pager its pages straight from the given list, kept without copying: page i is element
 * i, and the count is the list's size.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The call log pages, in the order of the list given.
 */
public final class CallLogPagerAdapter extends FragmentPagerAdapter {
	final ArrayList pages;

	public CallLogPagerAdapter(FragmentManager manager, ArrayList pages) {
		super(manager);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// An element that is not a Fragment fails here with a ClassCastException.
		return (Fragment) pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}

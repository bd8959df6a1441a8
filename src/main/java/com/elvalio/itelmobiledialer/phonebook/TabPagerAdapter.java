package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The phone book pages, kept in the pager fragment's child fragment manager, so each page's parent
 * fragment is the pager fragment.
 */
final class TabPagerAdapter extends FragmentPagerAdapter {
	final PhoneBookFrargment fragment;
	final ArrayList<Fragment> pages;

	TabPagerAdapter(PhoneBookFrargment fragment, ArrayList<Fragment> pages) {
		super(fragment.getChildFragmentManager());
		this.fragment = fragment;
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}

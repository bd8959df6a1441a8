/*
 * Keeps the three tab labels in step with the pager. For each selected page it finds the matching
 * tab, gives it the selected background and white text, gives the other two their plain background
 * and black text, then passes the position on to the fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Styles the tab of the page shown (selected background, white text; the others plain, black)
 * and tells the pager fragment. Without the subscribed numbers tab, page 1 is the favourites.
 */
final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
	final PhoneBookFrargment fragment;

	TabPageChangeListener(PhoneBookFrargment fragment) {
		this.fragment = fragment;
	}

	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	public final void onPageSelected(int position) {
		TextView selected = fragment.allTab;
		// Position 0 is always the all tab and 2 is favourites. Position 1 is subscribed numbers
		// when that tab is visible, otherwise favourites: with the tab gone, position 1 styles
		// favouritesTab.
		if (position == 2 || (position == 1 && fragment.subscribedNumbersTab.getVisibility() == View.GONE)) {
			selected = fragment.favouritesTab;
		} else if (position == 1) {
			selected = fragment.subscribedNumbersTab;
		}
		style(fragment.allTab, selected, R.drawable.viewpager_tab_background_left,
				R.drawable.viewpager_tab_background_left_selected);
		style(fragment.subscribedNumbersTab, selected, R.drawable.viewpager_tab_background_middle,
				R.drawable.viewpager_tab_background_middle_selected);
		style(fragment.favouritesTab, selected, R.drawable.viewpager_tab_background_right,
				R.drawable.viewpager_tab_background_right_selected);
		// The fragment gets the raw pager position, not the tab chosen above.
		fragment.onPageChanged(position);
	}

	private void style(TextView tab, TextView selected, int plain, int chosen) {
		tab.setBackgroundResource(tab == selected ? chosen : plain);
		tab.setTextColor(fragment.getResources().getColor(tab == selected ? R.color.white : R.color.black));
	}

	public final void onPageScrollStateChanged(int state) {
	}
}

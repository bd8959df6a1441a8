/*
 * Keeps CallLogActivity's three tab labels in step with a ViewPager, and leaves edit mode in the
 * page fragments while paging. onPageSelected gives the selected tab its selected background and
 * white text, and resets the other two to plain backgrounds and black text.
 * onPageScrollStateChanged calls exitEditMode on one fragment chosen by the scroll state, relying
 * on exitEditMode doing nothing when edit mode is already off.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CallLogPageChangeListener implements ViewPager.OnPageChangeListener{
    final CallLogActivity activity;
    
    CallLogPageChangeListener(CallLogActivity callLogActivity)
    {
        activity = callLogActivity;
    }

	/**
	 * Required by the interface; scroll progress needs no handling here.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Positions 0, 1 and 2 map to the left, middle and right tabs; any other position changes
	 * nothing.
	 */
	public void onPageSelected(int position)
	{
		switch (position) {
		case 0:
			CallLogPageChangeListener.this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			CallLogPageChangeListener.this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			CallLogPageChangeListener.this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			CallLogPageChangeListener.this.activity.leftTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.white));
			CallLogPageChangeListener.this.activity.middleTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			CallLogPageChangeListener.this.activity.rightTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			break;
		case 1:
			CallLogPageChangeListener.this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			CallLogPageChangeListener.this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			CallLogPageChangeListener.this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			CallLogPageChangeListener.this.activity.leftTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			CallLogPageChangeListener.this.activity.middleTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.white));
			CallLogPageChangeListener.this.activity.rightTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			break;
		case 2:
			CallLogPageChangeListener.this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			CallLogPageChangeListener.this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			CallLogPageChangeListener.this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			CallLogPageChangeListener.this.activity.leftTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			CallLogPageChangeListener.this.activity.middleTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.black));
			CallLogPageChangeListener.this.activity.rightTab.setTextColor(CallLogPageChangeListener.this.activity.getResources().getColor(R.color.white));
			break;
		}
	}

	/**
	 * The state values are ViewPager's idle (0), dragging (1) and settling (2). Idle uses the left
	 * fragment when it exists and the middle one otherwise; dragging uses the middle fragment and
	 * settling the right one.
	 */
	public void onPageScrollStateChanged(int state)
	{
		switch (state) {
		case 0:
			if (CallLogPageChangeListener.this.activity.leftPageFragment != null)
				CallLogPageChangeListener.this.activity.leftPageFragment.exitEditMode();
			else
				CallLogPageChangeListener.this.activity.middlePageFragment.exitEditMode();
				break;
		case 1:
			CallLogPageChangeListener.this.activity.middlePageFragment.exitEditMode();
			break;
		case 2:
			CallLogPageChangeListener.this.activity.rightPageFragment.exitEditMode();
		}
	}
}

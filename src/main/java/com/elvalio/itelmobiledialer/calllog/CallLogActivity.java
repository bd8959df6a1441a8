package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

/**
 * The call log tab of RootActivity: a pager of the call log (page 0) and its history (page 1), a
 * tab strip whose tabs follow the page positions (left, middle; the right one has no page), and the
 * delete button that switches the shown page's edit mode. There is no left page fragment, so the
 * pages are the middle and right ones.
 */
public class CallLogActivity extends FragmentActivity {
	private ViewPager viewPager;
	TextView leftTab, middleTab, rightTab;
	CallLogFragment leftPageFragment = null;
	CallLogFragment middlePageFragment;
	CallLogHistoryFragment rightPageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity);
		leftTab = (TextView) findViewById(R.id.left_tab);
		middleTab = (TextView) findViewById(R.id.middle_tab);
		rightTab = (TextView) findViewById(R.id.right_tab);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		middlePageFragment = new CallLogFragment();
		rightPageFragment = new CallLogHistoryFragment();
		ArrayList pages = new ArrayList();
		pages.add(middlePageFragment);
		pages.add(rightPageFragment);
		viewPager.setAdapter(new CallLogPagerAdapter(getSupportFragmentManager(), pages));
		CallLogPageChangeListener listener = new CallLogPageChangeListener(this);
		viewPager.addOnPageChangeListener(listener);
		listener.onPageSelected(0);
	}

	/** The tabs show their page; the delete button switches edit mode on the shown page. */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_tab:
			viewPager.setCurrentItem(0);
			break;
		case R.id.middle_tab:
			viewPager.setCurrentItem(1);
			break;
		case R.id.delete_call_log:
			if (viewPager.getCurrentItem() == 0) {
				middlePageFragment.toggleEditMode();
			} else {
				rightPageFragment.toggleEditMode();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		((RootActivity) getParent()).handleBackPress();
	}
}

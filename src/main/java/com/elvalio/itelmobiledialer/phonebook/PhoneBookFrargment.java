/*
 * Builds the phone book tab pager: contacts first, subscribed numbers only when SIPProvider's stun
 * info has IM set, and favourites last, with three tab views that jump to fixed page indexes. When
 * a details fragment is present in the host activity's layout, a page change clears the selection
 * in the contacts or favourites page.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class PhoneBookFrargment extends Fragment implements View.OnClickListener,
		OnContactClickedListener {
	View rootView;
	private ViewPager viewPager;
	TextView allTab;
	TextView subscribedNumbersTab;
	TextView favouritesTab;
	private TabPagerAdapter pagerAdapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.phonebook_main, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		final ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

		contactsFragment = new ContactsFragment();
		favoritesFragment = new FavoritesFragment();
		allTab = (TextView) rootView.findViewById(R.id.all_tab);
		subscribedNumbersTab = (TextView) rootView
				.findViewById(R.id.subscribed_numbers_tab);
		favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);
		fragmentList.add(contactsFragment);
		// Without IM the pager holds two pages and the subscribed tab is hidden, so the favourites
		// page sits at index 1.
		if (SIPProvider.getStunInfo().IM) {
			subscribedNumbersFragment = new SubscribedNumbersFragment();
			fragmentList.add(subscribedNumbersFragment);
		} else {
			subscribedNumbersTab.setVisibility(View.GONE);
		}
		fragmentList.add(favoritesFragment);

		pagerAdapter = new TabPagerAdapter(this, fragmentList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		allTab.setOnClickListener(this);
		subscribedNumbersTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);

		// The pager starts on page 0, so the all tab gets the selected styling from the start.
		allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		allTab.setTextColor(getResources().getColor(R.color.white));

		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		Log.v("Tab id", "" + v.getId());
		// Tab ids map to the fixed indexes 0, 1 and 2, whatever number of pages was built.
		switch (v.getId()) {
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;
		case R.id.subscribed_numbers_tab:
			viewPager.setCurrentItem(1);
			break;
		case R.id.favourites_tab:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}

	}

	/**
	 * Set in onCreateView; subscribedNumbersFragment stays null when IM is off.
	 */
	private FavoritesFragment favoritesFragment;
	private SubscribedNumbersFragment subscribedNumbersFragment;
	private ContactsFragment contactsFragment;
	@Override
	public final void onPageChanged(int page) {
		ShowDetailsFragment details = (ShowDetailsFragment) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
		// Only with a details fragment found in the activity layout by id does a page change clear
		// anything.
		if (details == null) {
			return;
		}
		if (page == 1) {
			Log.d("Mkhan", "From Contact View");
			// Reaching page 1 clears the selection of the favourites page, the last one, and
			// reaching page 2 clears the contacts page at index 0.
			FavoritesFragment favFragment = (FavoritesFragment) pagerAdapter.instantiateItem(
					viewPager, pagerAdapter.getCount() - 1);
			// getCount() - 1 reaches favourites with two or three pages alike, because it is
			// always added last.
			favFragment.clearSelection();
		} else if (page == 2) {
			Log.d("Mkhan", "From Show Fav");
			ContactsFragment cFragment = (ContactsFragment) pagerAdapter.instantiateItem(
					viewPager, 0);
			cFragment.clearSelection();
		}

	}
}

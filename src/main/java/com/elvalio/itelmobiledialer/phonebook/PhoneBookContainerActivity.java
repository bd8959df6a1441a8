/*
 * Hosts the phone book in either a single-pane layout, where the list and the contact details take
 * turns in one container, or a layout holding a fixed details fragment. Back presses first close
 * an open options layout on the details view, then pop the details, and otherwise go to the parent
 * RootActivity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

public class PhoneBookContainerActivity extends FragmentActivity implements
		OnContactSelectedListener {
	private PhoneBookFrargment listFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_book_container);
		if (findViewById(R.id.fragment_container) != null) {
			// On recreation the fragment manager restores the list fragment itself, so adding it
			// again would stack a second copy.
			if (savedInstanceState == null) {
				listFragment = new PhoneBookFrargment();
				Bundle bundle = getIntent().getExtras();
				listFragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, listFragment).commit();
			}
		} else {
			// Without the container the layout holds the panes directly, and the title view is
			// hidden.
			findViewById(R.id.title).setVisibility(View.GONE);
		}
	}

	@Override
	public final void showDetails(Bundle extras) {
		ShowDetailsFragment details = (ShowDetailsFragment)this.getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment);
		// A details fragment already in the layout is refreshed in place; otherwise the details
		// replace the list and go on the back stack under the tag that onBackPressed looks for.
		if (details != null) {
			details.updateContact(extras);
		} else {
			FragmentTransaction transaction;
			details = new ShowDetailsFragment();
			details.setArguments(extras);
			transaction = this.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, details, "showDetailsFragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		boolean detailsShown = getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null ||
				  getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null;
		if(detailsShown) {
			View showOptionsLayout = findViewById(R.id.show_options_layout);
			ListView phoneNumberList = (ListView) findViewById(R.id.phoneno);
			if(showOptionsLayout != null) {
				if (showOptionsLayout.getVisibility() == View.VISIBLE) {
					showOptionsLayout.setVisibility(View.GONE);
					phoneNumberList.setClickable(true);
				} else {
					super.onBackPressed();
				}

				return;
			}
		}
		
		((RootActivity)this.getParent()).handleBackPress();
	}
	/**
	 * Same check as onBackPressed without the hand-off to the parent: hides a visible options
	 * layout, otherwise runs the default back action.
	 */
	public final void hideOptionsLayout() {
		boolean detailsShown = getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null ||
				  getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null;
		if(detailsShown) {
			View showOptionsLayout = findViewById(R.id.show_options_layout);
			ListView phoneNumberList = (ListView) findViewById(R.id.phoneno);
			if(showOptionsLayout != null) {
				if (showOptionsLayout.getVisibility() == View.VISIBLE) {
					showOptionsLayout.setVisibility(View.GONE);
					phoneNumberList.setClickable(true);
				} else {
					super.onBackPressed();
				}

				return;
			}
		}
	}
	
}

/*
 * Shows a contact's numbers in one-line rows and listens to each row's clicks, serving either the
 * details activity or the details fragment; each constructor sets one and leaves the other null. A
 * click keeps the row's number as the one to act on, shows the options bar and makes the list
 * unclickable until a reset broadcast restores it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

/**
 * A contact's phone numbers on the details screen (activity or fragment). Choosing one keeps it
 * as the number to act on and shows the call/SMS/chat bar.
 */
final class PhoneNumberAdapter extends ArrayAdapter<String> implements View.OnClickListener {
	final ShowDetailsActivity activity;
	final ShowDetailsFragment fragment;

	PhoneNumberAdapter(ShowDetailsActivity activity, Context context, ArrayList numbers) {
		super(context, android.R.layout.simple_list_item_1, numbers);
		this.activity = activity;
		this.fragment = null;
	}

	PhoneNumberAdapter(ShowDetailsFragment fragment, Context context, ArrayList numbers) {
		super(context, android.R.layout.simple_list_item_1, numbers);
		this.activity = null;
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Rows are recycled, so the tag is set again on every bind to keep it matching this
		// position's number.
		view.setTag(getItem(position));
		view.setOnClickListener(this);
		return view;
	}

	public final void onClick(View v) {
		if (activity != null) {
			activity.phoneNumber = (String) v.getTag();
			activity.showOptionsLayout.setVisibility(View.VISIBLE);
			activity.phoneNumberList.setClickable(false);
		} else {
			// This branch reaches its views through getView(), so it relies on the fragment's view
			// still existing.
			fragment.phoneNumber = (String) v.getTag();
			fragment.getView().findViewById(R.id.show_options_layout).setVisibility(View.VISIBLE);
			((ListView) fragment.getView().findViewById(R.id.phoneno)).setClickable(false);
		}
	}
}

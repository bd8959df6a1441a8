package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * The phone book page of the numbers subscribed to the service (the app users known with their
 * presence): each number with its presence note.
 */
public final class SubscribedNumbersFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2,
				CallLogManager.getInstance(getActivity()).getPresenceList(), new String[]{"number", "presencenote"},
				new int[]{android.R.id.text1, android.R.id.text2}, 0));
	}

	@Override
	public void onDestroyView() {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroyView();
	}
}

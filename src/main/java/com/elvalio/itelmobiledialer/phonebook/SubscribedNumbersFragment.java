package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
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
		// The list is read again whenever the app users or their presence change.
		Cursor users = CallLogManager.getInstance(getActivity()).getPresenceList();
		users.setNotificationUri(getActivity().getContentResolver(), CallLogManager.MESSAGES_URI);
		setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2,
				users, new String[]{"number", "presencenote"},
				new int[]{android.R.id.text1, android.R.id.text2}, CursorAdapter.FLAG_AUTO_REQUERY));
	}

	@Override
	public void onDestroyView() {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroyView();
	}
}

package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

/**
 * A tap on a favourite: the row is checked (kept highlighted in two-pane mode) and its details
 * open.
 */
final class RowClickListener implements View.OnClickListener {
	final FavoritesAdapter adapter;
	final String name;
	final long contactId;
	final int position;

	RowClickListener(FavoritesAdapter adapter, String name, long contactId, int position) {
		this.adapter = adapter;
		this.name = name;
		this.contactId = contactId;
		this.position = position;
	}

	public final void onClick(View v) {
		adapter.owner.favoritesList.setItemChecked(position, true);
		Bundle extras = new Bundle();
		extras.putString("name", name);
		extras.putLong(ContactsContract.Contacts._ID, contactId);
		adapter.owner.selectedListener.showDetails(extras);
	}
}

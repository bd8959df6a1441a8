package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

/**
 * A tap on a contact: the row is checked (kept highlighted in two-pane mode) and its details open.
 */
final class ContactRowClickListener implements View.OnClickListener {
	final ContactsAdapter adapter;
	final String name;
	final long contactId;
	final int position;

	ContactRowClickListener(ContactsAdapter adapter, String name, long contactId, int position) {
		this.adapter = adapter;
		this.name = name;
		this.contactId = contactId;
		this.position = position;
	}

	public final void onClick(View v) {
		adapter.fragment.contactList.setItemChecked(position, true);
		Bundle extras = new Bundle();
		extras.putString("name", name);
		extras.putLong(ContactsContract.Contacts._ID, contactId);
		adapter.fragment.selectedListener.showDetails(extras);
	}
}

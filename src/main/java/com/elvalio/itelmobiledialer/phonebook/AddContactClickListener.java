/*
 * Opens the phone's own new-contact form when the add button is tapped, launched from the contacts
 * fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * The add button: opens the phone's new-contact screen.
 */
final class AddContactClickListener implements View.OnClickListener {
	final ContactsFragment fragment;

	AddContactClickListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		// No result is asked for, so nothing comes back to this app when the form is saved or
		// cancelled.
		fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
	}
}

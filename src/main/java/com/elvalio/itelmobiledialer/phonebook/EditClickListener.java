package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * The edit button: opens the phone's editor on the contact shown (none is shown without one).
 */
final class EditClickListener implements View.OnClickListener {
	final ShowDetailsFragment fragment;

	EditClickListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		if (fragment.contactId != null) {
			fragment.startActivity(new Intent(Intent.ACTION_EDIT,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, fragment.contactId)));
		}
	}
}

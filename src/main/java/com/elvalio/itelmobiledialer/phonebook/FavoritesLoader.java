/*
 * Loads only starred phone-book contacts, ordered by display name in the device's locale
 * collation.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

/**
 * The starred phone-book contacts (_id, display_name, lookup) by name.
 */
final class FavoritesLoader extends CursorLoader {
	final FavoritesFragment fragment;

	FavoritesLoader(FavoritesFragment fragment, Context context) {
		// The columns come back in this order: index 0 is the id, 1 the display name and 2 the
		// lookup key.
		super(context, ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
				ContactsContract.Contacts.STARRED + " = 1", null,
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		this.fragment = fragment;
	}
}

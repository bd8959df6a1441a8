/*
 * Flips the starred flag of the contact in the details fragment: the current flag decides the
 * value written, then the star is redrawn.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactUtils;

/**
 * The star on the details fragment: stars or unstars the contact, then shows the new state.
 */
final class FavoriteClickListener implements View.OnClickListener {
	final ShowDetailsFragment fragment;

	FavoriteClickListener(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		// The id goes in as a bound string argument, so only the row whose _ID equals it is
		// updated.
		String id = fragment.contactId + "";
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, ContactUtils.isFavorite(fragment.getActivity(), id) ? 0 : 1);
		fragment.getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + " = ?", new String[]{id});
		fragment.updateFavoriteButton();
	}
}

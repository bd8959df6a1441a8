/*
 * Flips the starred flag of the contact in the details activity. ContactUtils.isFavorite reads the
 * current state, the opposite is written, and the star button is then redrawn.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactUtils;

/**
 * The star on the details activity: stars or unstars the contact, then shows the new state.
 */
final class FavouriteClickListener implements View.OnClickListener {
	final ShowDetailsActivity activity;

	FavouriteClickListener(ShowDetailsActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View v) {
		String id = activity.contactId + "";
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, ContactUtils.isFavorite(activity, id) ? 0 : 1);
		activity.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				ContactsContract.Contacts._ID + " = ?", new String[]{id});
		// The button is refreshed after the update so it shows the value just written.
		activity.updateFavouriteButton();
	}
}

/*
 * Builds a cursor that links phone-book contacts to app-user presence, off the main thread. For
 * each stored app-user number it asks the phone book which contacts match, adding one row per
 * match, so one number can give several rows. The result reloads when CallLogManager notifies its
 * messages URI.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * Loads the presence of the app users in the phone book, again whenever presence changes: one row
 * (_id = phone-book contact id, number, presencestate, presencenote) per contact holding an app
 * user's number.
 */
final class ContactsLoader extends CursorLoader {
	final ContactsFragment fragment;
	final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	ContactsLoader(ContactsFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public final Cursor loadInBackground() {
		MatrixCursor result = new MatrixCursor(new String[]{"_id", "number", "presencestate", "presencenote"});
		Cursor users = CallLogManager.getInstance(getContext()).getPresenceList();
		try {
			while (users.moveToNext()) {
				String number = users.getString(1);
				Cursor contacts = getContext().getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
				// A null cursor from the lookup adds no rows for that number, and the loop moves
				// on.
				while (contacts != null && contacts.moveToNext()) {
					result.addRow(new Object[]{contacts.getLong(0), number, users.getInt(2), users.getString(3)});
				}
				if (contacts != null) {
					contacts.close();
				}
			}
		} finally {
			users.close();
		}
		// Changes to messages, groups or presence are all notified on this URI, and each one makes
		// the observer force a fresh load.
		result.setNotificationUri(getContext().getContentResolver(), CallLogManager.MESSAGES_URI);
		result.registerContentObserver(observer);
		return result;
	}
}

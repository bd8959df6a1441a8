package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;

/**
 * Gestures on the contact list; the fragment keeps no detector for it, so it handles none.
 */
final class ContactsGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ContactsFragment fragment;

	ContactsGestureListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}
}

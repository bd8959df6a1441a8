package com.elvalio.itelmobiledialer.phonebook;

import android.view.ViewTreeObserver;

/**
 * Before each draw, records where the side index starts and ends on the screen.
 */
final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final ContactsFragment fragment;

	PreDrawListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	public final boolean onPreDraw() {
		int[] location = new int[2];
		fragment.sideIndex.getLocationOnScreen(location);
		ContactsFragment.sideIndexStartY = location[1];
		ContactsFragment.sideIndexEndY = location[1] + fragment.sideIndex.getHeight();
		return true;
	}
}

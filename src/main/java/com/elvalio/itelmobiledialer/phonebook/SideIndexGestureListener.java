package com.elvalio.itelmobiledialer.phonebook;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A touch or drag on the side index scrolls the list to the section under the finger.
 */
final class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
	final ContactsFragment fragment;

	SideIndexGestureListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	private boolean touch(MotionEvent e) {
		ContactsFragment.sideIndexTouchX = e.getX();
		ContactsFragment.sideIndexTouchY = e.getY();
		fragment.scrollToSection();
		return true;
	}

	@Override
	public final boolean onDown(MotionEvent e) {
		return touch(e);
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return touch(e2);
	}
}

package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands side index touches to the fragment's gesture detector and hides the section letter when
 * the finger lifts.
 */
final class SideIndexTouchListener implements View.OnTouchListener {
	final ContactsFragment fragment;

	SideIndexTouchListener(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			fragment.scrollText.setVisibility(View.INVISIBLE);
		}
		return fragment.gestureDetector.onTouchEvent(event);
	}
}

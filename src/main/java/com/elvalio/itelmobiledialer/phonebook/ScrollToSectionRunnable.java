package com.elvalio.itelmobiledialer.phonebook;

/**
 * Shows the letter of the section scrolled to.
 */
final class ScrollToSectionRunnable implements Runnable {
	final ContactsFragment fragment;
	final String sectionName;

	ScrollToSectionRunnable(ContactsFragment fragment, String sectionName) {
		this.fragment = fragment;
		this.sectionName = sectionName;
	}

	public final void run() {
		fragment.scrollText.setText(sectionName);
	}
}

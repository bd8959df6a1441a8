package com.elvalio.itelmobiledialer.phonebook;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the contacts (loader 0, which reads the search text) whenever the search text changes.
 */
final class SearchTextWatcher implements TextWatcher {
	final ContactsFragment fragment;

	SearchTextWatcher(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public final void afterTextChanged(Editable s) {
		fragment.getLoaderManager().restartLoader(0, null, fragment);
	}
}

package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The invite list's search box: each change reloads the contacts with the new text.
 */
final class SearchTextWatcher implements TextWatcher {

    final InviteFriendsFragment fragment;

    SearchTextWatcher(InviteFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }
}

/*
 * Each edit replaces the search text on whichever history page the watcher was built for and
 * reloads that page's list. Exactly one of the two fragment fields is set, chosen by the
 * constructor.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters a history page by the typed text: the text is kept on the fragment and its list is
 * loaded again.
 */
final class SearchTextWatcher implements TextWatcher {
    /**
     * One of these two is always null, and afterTextChanged() uses the null check to pick the
     * page.
     */
    final ImsHistoryFragment messagesFragment;
    final GroupMessagesFragment groupsFragment;

    SearchTextWatcher(ImsHistoryFragment fragment) {
        messagesFragment = fragment;
        groupsFragment = null;
    }

    SearchTextWatcher(GroupMessagesFragment fragment) {
        messagesFragment = null;
        groupsFragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Trimming makes text that is only spaces filter the same as an empty box.
        String filter = text.toString().trim();
        if (messagesFragment != null) {
            messagesFragment.filterText = filter;
            // Loader 0 is restarted on every edit, and the fragment acts as its callbacks.
            messagesFragment.getLoaderManager().restartLoader(0, null, messagesFragment);
        } else {
            groupsFragment.searchQuery = filter;
            groupsFragment.getLoaderManager().restartLoader(0, null, groupsFragment);
        }
    }
}

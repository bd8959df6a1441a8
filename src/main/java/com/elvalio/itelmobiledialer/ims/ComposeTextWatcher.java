package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * One-to-one chats with file transfer: typed text shows the send button in place of the file and
 * sound buttons; an empty field shows them again.
 */
final class ComposeTextWatcher implements TextWatcher {
    final SendMessageActivity activity;

    ComposeTextWatcher(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        boolean typed = text.toString().trim().length() > 0;
        activity.sendButton.setVisibility(typed ? View.VISIBLE : View.GONE);
        activity.soundButton.setVisibility(typed ? View.GONE : View.VISIBLE);
        activity.fileTransferButton.setVisibility(typed ? View.GONE : View.VISIBLE);
    }
}

/*
 * Handles the status dialog's positive button by moving the typed note into the fragment and
 * posting it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Takes the typed status note and posts it.
 */
final class StatusOkClickListener implements DialogInterface.OnClickListener {
    final StatusChangeFragment fragment;
    final EditText input;

    StatusOkClickListener(StatusChangeFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The note is copied into the fragment's statusText view first, so it already holds the
        // new text when postStatus() runs.
        fragment.statusText.setText(input.getText().toString());
        fragment.postStatus();
    }
}

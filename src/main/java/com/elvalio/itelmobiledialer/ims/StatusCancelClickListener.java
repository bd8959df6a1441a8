/*
 * Handles the status dialog's negative button by cancelling the dialog, so the note is not posted.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

/**
 * Closes the status dialog without changes.
 */
final class StatusCancelClickListener implements DialogInterface.OnClickListener {
    final StatusChangeFragment fragment;

    StatusCancelClickListener(StatusChangeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel() rather than dismiss(), so any cancel listener on the dialog runs too.
        dialog.cancel();
    }
}

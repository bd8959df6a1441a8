/*
 * Opens or closes the file-sharing panel through the shared bottom-panel toggle.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens or closes the file-sharing panel.
 */
final class FileTransferClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    FileTransferClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Same call as the emoticon button; the clicked view is what differs.
        SendMessageActivity.toggleBottomPanel(activity, view);
    }
}

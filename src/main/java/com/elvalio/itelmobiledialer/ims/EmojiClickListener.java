/*
 * Opens or closes the emoticon pad through the activity's shared bottom-panel toggle.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens or closes the emoticon pad.
 */
final class EmojiClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    EmojiClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The file-transfer button makes the same call; the clicked view is the only argument that
        // differs.
        SendMessageActivity.toggleBottomPanel(activity, view);
    }
}

package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The menu button shows or hides the chat options.
 */
final class MenuClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    MenuClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.toggleOptionsPanel();
    }
}

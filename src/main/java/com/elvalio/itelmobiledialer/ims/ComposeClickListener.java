/*
 * Click handler for the send button: it passes its activity to
 * SendMessageActivity.sendTypedMessage, which sends the typed text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The send button sends the typed message.
 */
final class ComposeClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ComposeClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SendMessageActivity.sendTypedMessage(activity);
    }
}

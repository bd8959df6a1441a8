package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards the pressed message: its text becomes the draft and, once the popup is dismissed, the
 * chat screen lets the user pick the contact to send it to.
 */
final class ForwardMessageClickListener implements View.OnClickListener {
    final MessageOptionsPopup popup;

    ForwardMessageClickListener(MessageOptionsPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        SendMessageActivity.composeText = SendMessageActivity.shareText;
        SendMessageActivity.pendingContactPick = true;
        popup.dismiss();
    }
}

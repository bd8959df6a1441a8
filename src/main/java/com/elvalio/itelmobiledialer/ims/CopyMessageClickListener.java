/*
 * Click handler in the message options popup: it puts SendMessageActivity.shareText on the
 * clipboard as plain text labelled "message", shows a copied toast and closes the popup.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Copies the pressed message's text to the clipboard.
 */
final class CopyMessageClickListener implements View.OnClickListener {
    final MessageOptionsPopup popup;

    CopyMessageClickListener(MessageOptionsPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) popup.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever the static shareText holds at click time, so it must already hold the
        // pressed message's text.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", SendMessageActivity.shareText));
        Toast.makeText(popup.context, R.string.copied, Toast.LENGTH_SHORT).show();
        popup.dismiss();
    }
}

package com.elvalio.itelmobiledialer.ims;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

/**
 * A long press on a bubble makes it the message the options popup acts on (its row id and text)
 * and shows the popup beside it.
 */
final class MessageLongClickListener implements View.OnLongClickListener {
    final ChatAdapter adapter;
    final long id;
    final String content;

    MessageLongClickListener(ChatAdapter adapter, long id, String content) {
        this.adapter = adapter;
        this.id = id;
        this.content = content;
    }

    @Override
    public boolean onLongClick(View view) {
        SendMessageActivity activity = adapter.activity;
        SendMessageActivity.conversationId = id;
        SendMessageActivity.shareText = content;
        Rect anchor = SendMessageActivity.getViewScreenRect(view);
        activity.anchorRect = anchor;
        int x = Math.max(activity.popupMargin, anchor.right + activity.popupXOffset);
        int y = Math.max(activity.popupMargin, anchor.top + activity.popupYOffset);
        activity.attachmentPopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, x, y);
        return true;
    }
}

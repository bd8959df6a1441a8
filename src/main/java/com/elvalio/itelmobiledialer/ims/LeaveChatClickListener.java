package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Leaves the group ("leavegroup" with the group id to the service) and closes the chat.
 */
final class LeaveChatClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    LeaveChatClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (SendMessageActivity.groupId != null) {
            SendMessageActivity.sendDialerExtra(activity, "leavegroup", SendMessageActivity.groupId);
        }
        activity.finish();
    }
}

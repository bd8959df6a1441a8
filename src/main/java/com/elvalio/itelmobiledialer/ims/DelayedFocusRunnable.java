package com.elvalio.itelmobiledialer.ims;

/**
 * Runs shortly after a screen opened to create a group: asks the service to create it from the
 * chosen numbers and name. The group id comes back in a "group_created" notice.
 */
final class DelayedFocusRunnable implements Runnable {
    final SendMessageActivity activity;

    DelayedFocusRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SendMessageActivity.requestCreateGroup(activity, activity.selectedNumbers, activity.groupName);
        activity.messageInput.requestFocus();
    }
}

package com.elvalio.itelmobiledialer.ims;

/**
 * After an older page was put in front, keeps the message that was on top in view: it now sits
 * one page further down.
 */
final class RefreshMessagesRunnable implements Runnable {
    final SendMessageActivity activity;

    RefreshMessagesRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int added = activity.loadedPosition - (activity.currentVersion - 1) * activity.pageSize;
        activity.messageList.setSelection(Math.max(0, Math.min(added, activity.currentPosition)));
    }
}

package com.elvalio.itelmobiledialer.ims;

/**
 * Shows the newest message after one was sent or received.
 */
final class ScrollToBottomRunnable implements Runnable {
    final SendMessageActivity activity;

    ScrollToBottomRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.setSelection(activity.messageList.getCount() - 1);
    }
}

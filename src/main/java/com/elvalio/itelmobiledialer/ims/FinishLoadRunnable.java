package com.elvalio.itelmobiledialer.ims;

/**
 * The last older page brought nothing new: the list shows its first message.
 */
final class FinishLoadRunnable implements Runnable {
    final SendMessageActivity activity;

    FinishLoadRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.setSelection(0);
    }
}

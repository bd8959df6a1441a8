/*
 * Wraps a title update so it can be posted to the main thread. A null title leaves the current one
 * in place.
 */
package com.elvalio.itelmobiledialer.ims;

/**
 * Sets the screen title on the main thread.
 */
final class SetTitleRunnable implements Runnable {
    final SendMessageActivity activity;
    final String title;

    SetTitleRunnable(SendMessageActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void run() {
        if (title != null) {
            activity.setTitle(title);
        }
    }
}

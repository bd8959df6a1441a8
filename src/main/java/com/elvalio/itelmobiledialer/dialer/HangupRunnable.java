package com.elvalio.itelmobiledialer.dialer;

/**
 * Closes the call screen; posted with a short delay after a reject or the end of the call.
 */
final class HangupRunnable implements Runnable {
    final CallFrameGUIActivity activity;

    HangupRunnable(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}

package com.elvalio.itelmobiledialer.dialer;

/**
 * Goes on from the splash to the main screen when the service has not reported in time (for
 * example after an invalid operator code, whose status the main screen shows).
 */
final class SplashTaskRunnable implements Runnable {

    /** How long the splash waits for the service's operator report. */
    static final long DELAY = 3000;

    final SplashScreen activity;

    SplashTaskRunnable(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startPending();
    }
}

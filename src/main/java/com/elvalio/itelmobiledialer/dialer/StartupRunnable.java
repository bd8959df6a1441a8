package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

/**
 * Opens the main screen and closes the splash (once, however often it is posted).
 */
final class StartupRunnable implements Runnable {

    final SplashScreen activity;

    StartupRunnable(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        activity.handler.removeCallbacks(activity.splashTask);
        activity.startActivity(new Intent(activity, RootActivity.class));
        activity.finish();
    }
}

/*
 * Opens the announced update address in whatever app handles ACTION_VIEW for it.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * For handleSipUpdate: the switch announces a new version of the app; its address is opened.
 */
final class SipUpdateRunnable implements Runnable {

    final DialerService service;
    final String url;

    SipUpdateRunnable(DialerService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A Service has no task of its own, so an activity started from it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            service.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("DialerService", "No viewer for " + url);
        }
    }
}

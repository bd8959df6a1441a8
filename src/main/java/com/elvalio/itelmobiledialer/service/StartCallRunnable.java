package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.util.Log;

/**
 * The call-through dial: starts the ACTION_CALL intent to the access number. If the phone cannot
 * dial, the call-through marks are cleared again.
 */
final class StartCallRunnable implements Runnable {

    final DialerService service;
    final Intent callIntent;

    StartCallRunnable(DialerService service, Intent callIntent) {
        this.service = service;
        this.callIntent = callIntent;
    }

    @Override
    public void run() {
        try {
            service.startActivity(callIntent);
        } catch (RuntimeException e) {
            Log.e("DialerService", "Call-through dial failed", e);
            DialerService.callThroughActive = false;
            DialerService.dialerReady = true;
        }
    }
}

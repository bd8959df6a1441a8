package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The phone shuts down: the service stops, and onDestroy releases everything it holds.
 */
final class ShutdownReceiver extends BroadcastReceiver {

    final DialerService service;

    ShutdownReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.stopSelf();
    }
}

package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.DialerUtil;

/**
 * Network changes: when a network comes up the reconnect task runs on the service thread; when
 * none is left the screens show the "unregistered" state. The sticky broadcast delivered at
 * registration is skipped, since onCreate registers by itself.
 */
final class ConnectivityReceiver extends BroadcastReceiver {

    final DialerService service;

    ConnectivityReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (DialerUtil.isNetworkAvailable(context)) {
            service.handler.post(service.reconnectTask);
        } else {
            service.sendRegistrationImage(false);
            service.sendDisplayStatus(service.getStatusText(2));
        }
    }
}

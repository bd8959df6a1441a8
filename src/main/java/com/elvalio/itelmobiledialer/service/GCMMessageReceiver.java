package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Push messages (a call or message waits on the switch): the service is started with "got_push"
 * and the push's extras. When the push finds the service unregistered, startedByPush is set, so
 * the service stops again after the call (onCallFinished).
 */
public final class GCMMessageReceiver extends BroadcastReceiver {

    static boolean startedByPush = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, DialerService.class);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        service.putExtra("got_push", "");
        context.startService(service);
    }

    static void handlePush(Intent intent) {
        if (!SIPProvider.registered) {
            startedByPush = true;
        }
    }
}

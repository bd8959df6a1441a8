package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's own "com.elvalio.itelmobiledialer.outgoingcall", sent 300 ms before a
 * call-through dial. It marks the next GSM call as the app's call-through call, so that
 * NewOutgoingCallReceiver lets it go out and CallStateListener clears the mark when it ends.
 */
final class OutgoingCallIntentReceiver extends BroadcastReceiver {

    final DialerService service;

    OutgoingCallIntentReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DialerService.callThroughActive = true;
        DialerService.dialerReady = false;
    }
}

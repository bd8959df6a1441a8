package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Screen off: registration is paused 3 minutes later (schedulePauseRegistration). Screen on: that
 * alarm is cancelled; registration starts again if it is down, else the balance is refreshed.
 */
final class ScreenReceiver extends BroadcastReceiver {

    final DialerService service;

    ScreenReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.schedulePauseRegistration();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (service.alarmManager != null) {
                service.alarmManager.cancel(service.pauseIntent);
            }
            if (!SIPProvider.registered) {
                service.registerIfReady();
            } else {
                service.startRefreshThread();
            }
        }
    }
}

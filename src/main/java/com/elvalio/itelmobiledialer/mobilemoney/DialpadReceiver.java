/*
 * Mirrors the service's dialpad broadcasts on the money activity: an info text goes to showInfo
 * and a registration flag goes to setRegistrationStatus, and one intent may carry both.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's dialpad updates that the money screen shows too: info text and registration state.
 */
final class DialpadReceiver extends BroadcastReceiver {
    final MoneyTransferActivity activity;

    DialpadReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String prefix = "com.elvalio.itelmobiledialer.message.";
        if (intent.hasExtra(prefix + "update_info")) {
            activity.showInfo(intent.getStringExtra(prefix + "update_info"));
        }
        // hasExtra is checked first, so the false default is only read when the flag is missing.
        if (intent.hasExtra(prefix + "update_registration_image")) {
            activity.setRegistrationStatus(intent.getBooleanExtra(prefix + "update_registration_image", false));
        }
    }
}

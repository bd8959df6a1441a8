package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the money screen when the service tells the app to exit.
 */
final class SplashReceiver extends BroadcastReceiver {
    final MoneyTransferActivity activity;

    SplashReceiver(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("exit")) {
            activity.finish();
        }
    }
}

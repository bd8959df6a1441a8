package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The "splash_intent" keys: exit closes the splash; no network is told and the main screen opens
 * (call-through works without data); get_operator asks for the operator code (dialog 100, and the
 * timeout waits for it); the operator report (operator_name, operator_website) or a message
 * arriving (show_tab_notification, shown on the main screen's tab) opens the main screen;
 * showCredentialDialog has the service check the account again, which opens sign-up when it is
 * missing.
 */
final class SplashReceiver extends BroadcastReceiver {

    final SplashScreen activity;

    SplashReceiver(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("exit")) {
            activity.finish();
        } else if (intent.hasExtra("newtork_unavialble")) {
            Toast.makeText(activity, R.string.network_unavailable, Toast.LENGTH_LONG).show();
            activity.startPending();
        } else if (intent.hasExtra("get_operator")) {
            activity.handler.removeCallbacks(activity.splashTask);
            activity.showDialog(100);
        } else if (intent.hasExtra("operator_name")) {
            String operatorName = intent.getStringExtra("operator_name");
            if (operatorName != null && operatorName.length() > 0) {
                activity.setTitle(operatorName);
            }
            activity.startPending();
        } else if (intent.hasExtra("show_tab_notification")) {
            activity.startPending();
        } else if (intent.hasExtra("showCredentialDialog")) {
            activity.restartSipProvider();
        }
    }
}

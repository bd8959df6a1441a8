package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * The operator-code dialog was cancelled: without an operator the app cannot work, so the
 * service stops and the splash closes.
 */
final class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {

    final SplashScreen activity;

    OperatorCodeCancelListener(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.stopService(new Intent(activity, DialerService.class));
        activity.finish();
    }
}

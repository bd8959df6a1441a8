package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the operator-code dialog: an empty code asks again; otherwise the code is stored
 * (op_code) and the service registers with it, the splash waiting for its report again.
 */
final class OperatorCodeOkListener implements DialogInterface.OnClickListener {

    final SplashScreen activity;
    final EditText text;

    OperatorCodeOkListener(SplashScreen activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String code = text.getText().toString().trim();
        if (code.length() == 0) {
            activity.showDialog(100);
            return;
        }
        activity.preferences.edit().putString("op_code", code).commit();
        activity.restartSipProvider();
        activity.handler.postDelayed(activity.splashTask, SplashTaskRunnable.DELAY);
    }
}

package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Back on the "no SIM card" dialog: the dialog closes and the screen stays as it is.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final SignupActivityWithSMS activity;

    DialogCancelListener(SignupActivityWithSMS activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("SignupBySMS", "No-SIM dialog cancelled");
    }
}

/*
 * Keeps the dialog it must close, given when the listener is built, so each instance belongs to
 * one dialog; a click only dismisses that dialog.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.view.View;

/**
 * OK on the "no SIM card" dialog: closes it.
 */
final class DialogDismissListener implements View.OnClickListener {
    final SignupActivityWithSMS activity;
    final Dialog dialog;

    DialogDismissListener(SignupActivityWithSMS activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

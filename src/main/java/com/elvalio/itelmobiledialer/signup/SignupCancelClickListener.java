package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/**
 * Cancel on the "number not valid" warning: clears the number so it can be typed again.
 */
final class SignupCancelClickListener implements DialogInterface.OnClickListener {
    final SignupActivity activity;

    SignupCancelClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.numberField.setText("");
    }
}

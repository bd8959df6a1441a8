package com.elvalio.itelmobiledialer.signup;

import android.os.Handler;

/**
 * Takes the PIN that SignUpSMSBroadcastReceiver found: stores it as TEMP_PIN and starts the PIN
 * verification, as a PIN from an SMS_RECEIVED message does.
 */
final class SmsCodeListener {
    final SignupActivity activity;

    SmsCodeListener(SignupActivity activity) {
        this.activity = activity;
    }

    void onCodeReceived(String code) {
        activity.preferences.edit().putString("TEMP_PIN", code).commit();
        new Handler().post(activity.new ActivateRunnable());
        SignupActivity.dismissProgress(activity);
    }
}

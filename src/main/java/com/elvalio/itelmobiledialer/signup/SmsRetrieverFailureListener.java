package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Logs that the SMS Retriever could not start; the PIN can still come by SMS_RECEIVED or be typed.
 */
final class SmsRetrieverFailureListener implements OnFailureListener {
    final SignupActivity activity;

    SmsRetrieverFailureListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("Signup", "SMS retriever failed to start", e);
    }
}

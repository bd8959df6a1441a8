package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Notes that the SMS Retriever is listening for the sign-up SMS.
 */
final class SmsRetrieverSuccessListener implements OnSuccessListener<Void> {
    final SignupActivity activity;

    SmsRetrieverSuccessListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d("Signup", "SMS retriever started");
    }
}

package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the sign-up SMS through the SMS Retriever API and hands its PIN (the first run of four
 * or more digits, else the whole text) to the listener the sign-up screen set.
 */
public final class SignUpSMSBroadcastReceiver extends BroadcastReceiver {
    private static final Pattern PIN = Pattern.compile("\\d{4,}");
    private static SmsCodeListener listener;

    static void setListener(SmsCodeListener codeListener) {
        listener = codeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null || listener == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS || message == null) {
            return;
        }
        Matcher matcher = PIN.matcher(message);
        listener.onCodeReceived(matcher.find() ? matcher.group() : message.trim());
    }
}

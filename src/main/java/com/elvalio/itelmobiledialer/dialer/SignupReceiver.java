/*
 * Handles two kinds of broadcast for SignupActivity: incoming SMS and the signup status intent. An
 * SMS whose sender equals the signup_sms_token string has its body stored as TEMP_PIN in the
 * activity's prefs, then a PinPollRunnable is posted and waiting stops. A status intent carries a
 * requesttype of success, sms_ack, pin_received or failed. These in turn finish signup, report the
 * SMS acknowledgement, start PIN polling, or clear the verifying and verified flags.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class SignupReceiver extends BroadcastReceiver {

    final SignupActivity activity;


    SignupReceiver(SignupActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
                String messageBody = msg.getMessageBody();
                String phoneNo = msg.getOriginatingAddress();

                // Only the signup sender's message carries the PIN
                if (phoneNo.equalsIgnoreCase(activity.getString(R.string.signup_sms_token))) {
                    Toast.makeText(activity, phoneNo + ":" + messageBody, Toast.LENGTH_LONG).show();

                    // commit writes synchronously, so TEMP_PIN is stored before the
                    // PinPollRunnable posted next can run.
                    activity.prefs.edit().putString("TEMP_PIN", messageBody).commit();
                    new Handler().post(new PinPollRunnable(activity));
                    activity.stopWaiting();
                }
            }
        } else if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String response = bundle.getString("requesttype");
                if (response.equalsIgnoreCase("success")) {
                    activity.stopWaiting();
                    activity.onSignupSucceeded();

                    Toast.makeText(activity, R.string.signup_success, Toast.LENGTH_LONG).show();
                    // With verified true, a later PinCountDownTimer tick or onFinish does not
                    // report a rejection.
                    activity.verified = true;
                    activity.completeSignup();
                    activity.finish();
                } else if (response.equalsIgnoreCase("sms_ack")) {
                    activity.onSmsAcknowledged();
                } else if (response.equalsIgnoreCase("pin_received")) {
                    new Handler().post(new PinPollRunnable(activity));
                    activity.stopWaiting();
                } else if (response.equalsIgnoreCase("failed")) {
                    // Clearing verifying makes the next PinCountDownTimer tick stop the timer and,
                    // since verified is false, report the PIN as rejected.
                    activity.verifying = false;
                    activity.verified = false;
                }
            }
        }

    }
}

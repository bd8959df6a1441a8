package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Calls dialled from the phone's own dialer. The app's call-through dial (callThroughActive) goes
 * out unchanged. Otherwise, when the user chose to integrate with the native dialer and the
 * service is registered, the GSM call is cancelled and the number is routed through placeCall.
 */
final class NewOutgoingCallReceiver extends BroadcastReceiver {

    final DialerService service;

    NewOutgoingCallReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DialerService.callThroughActive) {
            return;
        }
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        if (number == null || !SIPProvider.registered || service.prefs == null
                || service.prefs.getInt("integratewithdialer", R.id.integrate_native_no) != R.id.integrate_native_yes) {
            return;
        }
        setResultData(null);
        service.placeCall(number, 0);
    }
}

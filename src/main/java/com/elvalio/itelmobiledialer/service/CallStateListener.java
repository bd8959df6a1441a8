package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * GSM call state: when the phone is idle again after the app's call-through call, the marks
 * set by startCallThrough are cleared.
 */
final class CallStateListener extends PhoneStateListener {

    final DialerService service;

    CallStateListener(DialerService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE && DialerService.callThroughActive) {
            DialerService.callThroughActive = false;
            DialerService.dialerReady = true;
        }
    }
}

package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Call-through dialling.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * What the phone dials for a call-through call: the access number chosen in the settings
     * (prefs "access"), then, each after a pause (","), as key tones (digits only) in this order:
     * the PIN (prefs "PIN") when the operator's DID_AUTHENTICATION_TYPE is not 0, the call-through
     * password (prefs "pass") when it is 2, the IVR language (prefs "language") when one is
     * stored, and last the destination, a leading "+" keyed as "00". Empty parts are left out.
     * Without an access number the destination is dialled directly.
     */
    public static String toCallThroughNumber(String number, SharedPreferences prefs) {
        String digits = number.trim().replaceAll("^\\+", "00").replaceAll("[^0-9]", "");
        String access = prefs.getString("access", "").replaceAll("[^0-9+]", "");
        if (access.length() == 0) {
            return digits;
        }
        int type = SIPProvider.getStunInfo().DID_AUTHENTICATION_TYPE;
        StringBuilder dial = new StringBuilder(access);
        appendTones(dial, type != 0 ? prefs.getString("PIN", "") : "");
        appendTones(dial, type == 2 ? prefs.getString("pass", "") : "");
        appendTones(dial, prefs.getString("language", ""));
        appendTones(dial, digits);
        return dial.toString();
    }

    /** A pause and the keys' digits, unless there are none. */
    private static void appendTones(StringBuilder dial, String keys) {
        String tones = keys.replaceAll("[^0-9]", "");
        if (tones.length() > 0) {
            dial.append(',').append(tones);
        }
    }
}

package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/**
 * Call-through dialling.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * What the phone dials for a call-through call: the access number chosen in the settings
     * (prefs "access"), a pause, then the destination as key tones: digits only, a leading "+"
     * keyed as "00". Without an access number the destination is dialled directly.
     */
    public static String toCallThroughNumber(String number, SharedPreferences prefs) {
        String digits = number.trim().replaceAll("^\\+", "00").replaceAll("[^0-9]", "");
        String access = prefs.getString("access", "").replaceAll("[^0-9+]", "");
        return access.length() == 0 ? digits : access + "," + digits;
    }
}

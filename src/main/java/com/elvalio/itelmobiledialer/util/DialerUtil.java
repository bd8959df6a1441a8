package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Number formatting and the network checks that call routing rests on.
 */
public final class DialerUtil {

    private DialerUtil() {
    }

    /**
     * The number in the switch's form: international digits without "+" or "00". A national
     * number takes the country code of the user's own number (ownUsername, itself international);
     * when that cannot be told, the digits are kept as dialled.
     */
    public static String formatNumber(String number, String ownUsername) {
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+")) {
            return digits.substring(1).replace("+", "");
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String region = util.getRegionCodeForCountryCode(util.parse("+" + ownUsername, "ZZ").getCountryCode());
            Phonenumber.PhoneNumber parsed = util.parse(digits, region);
            if (util.isPossibleNumber(parsed)) {
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
            }
        } catch (NumberParseException e) {
            // not a number of a known plan: kept as dialled
        }
        return digits;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

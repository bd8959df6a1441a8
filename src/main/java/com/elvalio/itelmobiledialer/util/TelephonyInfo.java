package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIMs, as the system knows them.
 */
public final class TelephonyInfo {
    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    /**
     * Each active subscription's number, then the default line's number, without blanks or
     * repeats. Empty when no number is known or reading phone numbers is not permitted.
     */
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            SubscriptionManager subscriptions = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = subscriptions == null ? null : subscriptions.getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    add(numbers, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? subscriptions.getPhoneNumber(info.getSubscriptionId()) : info.getNumber());
                }
            }
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                add(numbers, telephony.getLine1Number());
            }
        } catch (SecurityException e) {
            // READ_PHONE_NUMBERS not granted: no number is known
        }
        return numbers;
    }

    private static void add(List<String> numbers, String number) {
        if (number != null && number.trim().length() > 0 && !numbers.contains(number.trim())) {
            numbers.add(number.trim());
        }
    }
}

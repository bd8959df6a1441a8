package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

/**
 * The SIM slot whose operator settings are in use: the slot of the default data subscription,
 * 0 (the default slot) when it cannot be told.
 */
public final class SimSlotUtil {

    private SimSlotUtil() {
    }

    public static int getSimSlot(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try {
            SubscriptionManager manager = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo info = manager == null ? null
                    : manager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
            return info == null || info.getSimSlotIndex() < 0 ? 0 : info.getSimSlotIndex();
        } catch (SecurityException e) {
            return 0;
        }
    }
}

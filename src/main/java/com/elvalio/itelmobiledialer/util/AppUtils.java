package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Helpers shared by the screens: per-screen setup, device id and number formatting.
 */
public final class AppUtils {
    /**
     * Whether screens show their help hints.
     */
    public static boolean showHelp;

    private AppUtils() {
    }

    /**
     * Called in each screen's onCreate before its layout is set: applies the UI language chosen in
     * the settings (pref "language_iso_position", an index into R.array.language_iso; an empty
     * code keeps the phone's language).
     */
    public static void setup(Activity activity) {
        int position = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("language_iso_position", 0);
        Resources resources = activity.getResources();
        String[] isoCodes = resources.getStringArray(R.array.language_iso);
        if (position >= 0 && position < isoCodes.length && isoCodes[position].length() > 0) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(new Locale(isoCodes[position]));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * The number as digits led by its country code, e.g. "01712345678" with 880 gives
     * "8801712345678". A number already written with a country code ("+44...") keeps that code.
     */
    public static String formatWithCountryCode(String number, int countryCode) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, util.getRegionCodeForCountryCode(countryCode));
            return parsed.getCountryCode() + util.getNationalSignificantNumber(parsed);
        } catch (NumberParseException e) {
            String digits = number.replaceAll("\\D", "");
            return digits.startsWith(String.valueOf(countryCode)) ? digits : countryCode + digits;
        }
    }

    /**
     * The device's IMEI; where the system does not let the app read it, the Android id instead.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony.getImei();
            if (imei != null && imei.length() > 0) {
                return imei;
            }
        } catch (SecurityException e) {
            // READ_PRIVILEGED_PHONE_STATE is needed from Android 10 on
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

/*
 * Builds both lookup maps once, when the class is first used, from libphonenumber's region list,
 * and exposes them read-only.
 */
package com.elvalio.itelmobiledialer.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every region libphonenumber knows, by ISO code (any letter case, "bd" or "BD") and by English name.
 */
public final class Countries {
    public static final Map<String, Country> byIsoCode;
    public static final Map<String, Country> byName;

    static {
        // Case-insensitive ordering makes "bd" and "BD" the same key and keeps entries sorted
        // alphabetically.
        Map<String, Country> iso = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Country> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            Country country = new Country(region, String.valueOf(util.getCountryCodeForRegion(region)),
                    new Locale("", region).getDisplayCountry(Locale.ENGLISH));
            iso.put(region, country);
            // Keyed by English display name; if two regions ever gave the same name, the later one
            // would replace the earlier one here.
            names.put(country.name, country);
        }
        byIsoCode = Collections.unmodifiableMap(iso);
        byName = Collections.unmodifiableMap(names);
    }

    private Countries() {
    }
}

package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;

/**
 * Parallel tables of the regions libphonenumber knows, sorted by ISO code: dial code, ISO code and
 * flag drawable. flagResIds has one more entry, the default flag, at index dialCodes.length (the
 * index a lookup ends on when nothing matches).
 */
public final class CountryCodes {
    public static final String[] dialCodes;
    public static final String[] isoCodes;
    public static final int[] flagResIds;

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        isoCodes = util.getSupportedRegions().toArray(new String[0]);
        Arrays.sort(isoCodes);
        dialCodes = new String[isoCodes.length];
        flagResIds = new int[isoCodes.length + 1];
        for (int i = 0; i < isoCodes.length; i++) {
            dialCodes[i] = String.valueOf(util.getCountryCodeForRegion(isoCodes[i]));
            flagResIds[i] = R.drawable.flag_placeholder;
        }
        flagResIds[isoCodes.length] = R.drawable.flag_placeholder;
    }

    private CountryCodes() {
    }
}

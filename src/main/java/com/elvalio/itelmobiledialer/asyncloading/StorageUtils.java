package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

/**
 * Storage checks for saving media.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The shared Pictures directory exists from API level 8 (Froyo) on.
     */
    public static boolean hasPublicPicturesDirectory() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}

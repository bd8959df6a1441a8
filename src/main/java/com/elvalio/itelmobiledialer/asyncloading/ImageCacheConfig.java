package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

import java.io.File;

/**
 * Settings of an image cache: its folder name under the app cache and its memory size in KB.
 */
public final class ImageCacheConfig {
    /**
     * Memory cache size in kilobytes; a sixteenth of the heap unless the caller sets it.
     */
    public int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
    public final File cacheDir;

    public ImageCacheConfig(Context context, String dirName) {
        cacheDir = new File(context.getCacheDir(), dirName);
    }
}

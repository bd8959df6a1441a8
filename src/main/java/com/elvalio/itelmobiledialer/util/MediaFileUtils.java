package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Files for captured media.
 */
public final class MediaFileUtils {
    private MediaFileUtils() {
    }

    /**
     * A new empty "IMG_<time>" JPEG file in the shared Pictures folder, for a camera to write to.
     */
    public static File createImageFile() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("IMG_" + time + "_", ".jpg", dir);
    }
}

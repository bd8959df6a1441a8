package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a contact's profile picture (profilePictureBaseUrl + number + ".jpg") into its
 * picture file; once stored, the picture's hash is saved, so it is fetched again only when the
 * hash changes.
 */
final class PictureDownloadRunnable implements Runnable {

    final DialerService service;
    final String number;
    final String hash;

    PictureDownloadRunnable(DialerService service, String number, String hash) {
        this.service = service;
        this.number = number;
        this.hash = hash;
    }

    @Override
    public void run() {
        if (download(SIPProvider.getStunInfo().profilePictureBaseUrl, number,
                ProfileImageHelper.getProfileImageFile(service, number))) {
            service.dbHelper.setProfilePictureHash(number, hash);
        }
    }

    /**
     * GET baseUrl + user + ".jpg" into file (written through a temporary file). False when there
     * is no picture server or the download fails.
     */
    static boolean download(String baseUrl, String user, File file) {
        if (baseUrl == null || baseUrl.length() == 0) {
            return false;
        }
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + user + ".jpg").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e("DialerService", "Picture download failed for " + user, e);
            part.delete();
            return false;
        }
    }
}

package com.elvalio.itelmobiledialer.signalling;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The operator's HTTP store of profile pictures and chat files: a PUT with the account as basic
 * authentication, a GET into a local file.
 */
public final class FileTransfer {

    private FileTransfer() {
    }

    /** PUTs the bytes to url; true when the store took them. */
    public static boolean upload(String url, String user, String password, byte[] data) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Log.w("FileTransfer", "upload to " + url + " failed: " + e);
            return false;
        }
    }

    /** The file's bytes, null when it cannot be read. */
    public static byte[] read(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * GETs url into file, written through a temporary file; false when the store has nothing
     * there or the download fails.
     */
    public static boolean download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                }
            } finally {
                c.disconnect();
            }
            return part.renameTo(file);
        } catch (IOException e) {
            Log.w("FileTransfer", "download of " + url + " failed: " + e);
            part.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}

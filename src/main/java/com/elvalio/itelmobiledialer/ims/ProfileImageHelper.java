package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.asyncloading.AsyncImageLoader;
import com.elvalio.itelmobiledialer.signalling.FileTransfer;
import com.elvalio.itelmobiledialer.util.ContactUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Profile pictures: where they are kept (one JPEG per number under files/propics, the user's own
 * as "me.jpg"), decoding them, and uploading the user's own to the picture server.
 */
public final class ProfileImageHelper {
    final Context context;

    ProfileImageHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The picture file of a number, or of the user when number is null. It may not exist.
     */
    public static File getProfileImageFile(Context context, String number) {
        File dir = new File(context.getFilesDir(), "propics");
        dir.mkdirs();
        return new File(dir, (number == null ? "me" : number.replaceAll("[^0-9A-Za-z+]", "")) + ".jpg");
    }

    /**
     * Decodes the file scaled down to about the given size (256 pixels while the view has no
     * size yet). Null when there is no picture.
     */
    static Bitmap decodeBitmap(String path, int height, int width) {
        int size = Math.max(height, width);
        return AsyncImageLoader.decodeScaled(path, size > 0 ? size : 256);
    }

    /**
     * The downloaded profile picture of the number, else its contact photo, scaled to the size.
     */
    public static Bitmap getContactBitmap(Context context, String number, int width, int height) {
        if (number == null) {
            return null;
        }
        File file = getProfileImageFile(context, number);
        Bitmap bitmap = file.exists() ? decodeBitmap(file.getAbsolutePath(), height, width) : null;
        if (bitmap == null) {
            bitmap = ContactUtils.getContactPhoto(context, number);
        }
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Sends the picture as a JPEG by HTTP PUT to baseUrl + user + ".jpg" with the account as
     * basic authentication. On success it becomes the user's own picture and is shown in the
     * view. Either way an "uploadComplete" local broadcast with "success" follows.
     */
    void uploadProfileImage(final String baseUrl, final ImageView view, final String user,
                            final String password, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeBitmap(path, 512, 512);
                boolean success = false;
                if (bitmap != null) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                    success = FileTransfer.upload(baseUrl + user + ".jpg", user, password, jpeg.toByteArray());
                    if (success) {
                        save(jpeg.toByteArray());
                    }
                }
                final boolean uploaded = success;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploaded) {
                            view.setImageBitmap(bitmap);
                        }
                        Intent intent = new Intent("uploadComplete");
                        intent.putExtra("success", uploaded);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }

    private void save(byte[] jpeg) {
        try {
            FileOutputStream out = new FileOutputStream(getProfileImageFile(context, null));
            out.write(jpeg);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

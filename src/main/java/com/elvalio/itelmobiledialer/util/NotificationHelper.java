/*
 * Keeps one process-wide helper that posts incoming-message notifications on the "messages"
 * channel. getInstance creates it, init refreshes its context and registers the channel, and
 * showMessageNotification builds each notification. On Android 8 and later init has to run before
 * the first notification, since a notification on a channel that does not exist is not shown.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Notifications of incoming messages, on their own channel; tapping one opens the app.
 */
public final class NotificationHelper {

    static final String CHANNEL_ID = "messages";
    static final int MESSAGE_NOTIFICATION_ID = 2;

    private static NotificationHelper instance;

    private Context context;

    private NotificationHelper(Context context) {
        // The application context is kept so the singleton does not hold on to the activity or
        // service that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /** Creates the message channel (Android 8 and later). */
    public void init(Context context) {
        // Replaces the context given to getInstance; both places store only an application
        // context.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so init may
            // run more than once.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    this.context.getString(R.string.message_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Shows (or replaces) the message notification: title is the sender, text the message. */
    public void showMessageNotification(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // When the package has no launch activity this is null, and the notification then gets no
        // tap action beyond auto-cancel.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 makes each new message replace the notification already shown instead of
        // adding another.
        manager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }
}

/*
 * Gives DialerService its application context, then makes the service a foreground service. On
 * Android O and later it first creates a low-importance notification channel. It then builds an
 * ongoing notification on that channel that opens the app's launch screen when tapped.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * One-time set-up in onCreate: publishes the service's context and puts the service in the
 * foreground with an ongoing notification (its own channel) that opens the app.
 */
final class ServiceSetup {

    static final String CHANNEL_ID = "dialer_service";
    static final int NOTIFICATION_ID = 1;

    final DialerService service;

    ServiceSetup(DialerService service) {
        this.service = service;
    }

    void apply() {
        DialerService.context = service.getApplicationContext();
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id, so the same builder serves both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // This is null when the package has no launcher activity; the notification is then shown
        // with no tap action.
        Intent open = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.service_running))
                .setOngoing(true);
        if (open != null) {
            // Android 12 and later require a PendingIntent to declare whether it is mutable;
            // FLAG_IMMUTABLE satisfies that.
            builder.setContentIntent(PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // startForeground rejects an id of 0, and reusing NOTIFICATION_ID replaces the same
        // notification.
        service.startForeground(NOTIFICATION_ID, notification);
    }
}

/*
 * Lazily created singleton that builds and posts system notifications. createNotification sets the
 * icon, title, text, ticker, default notification sound and an optional large icon. It then wraps
 * the given intent in a PendingIntent of the matching kind, so tapping starts an activity, a
 * service or a broadcast. The NotificationInfo overloads unpack an info object and post the result
 * through NotificationManager under the info's id.
 */
package com.qualavik.appframework.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    static NotificationHelper instance;

    public enum IntentType {
        Activity,
        Receiver,
        Service
    }

    public static NotificationHelper getInstance() {
        if(instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    public Notification createNotification(Context context, int smallIconId, String title, String message, Bitmap bitmap, IntentType intentType, Intent intent) {
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, null);
        builder.setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setTicker(message);
        if(bitmap !=null)
            builder.setLargeIcon(bitmap);

        // A null intentType makes this switch throw a NullPointerException.
        switch(intentType) {
            case Activity:
                // The current time in milliseconds, truncated to int, is the request code, so each
                // PendingIntent differs and an earlier notification's intent is not reused.
                builder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0));
                break;
            case Service:
                builder.setContentIntent(PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, 0));
                break;
            case Receiver:
                builder.setContentIntent(PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, 0));
                break;
        }

        return builder.build();
    }

    public Notification createNotification(Context context, NotificationInfo info) {
        return createNotification(context, info.smallIconId, info.title, info.message, info.bitmap, info.intentType, info.intent);
    }

    public void showNotification(Context context, Notification notification, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already showing replaces that notification.
        nm.notify(id, notification);
    }

    public void showNotification(Context context, NotificationInfo info) {
        Notification n = createNotification(context, info);
        showNotification(context, n, info.getNotiId());
    }
}

/*
 * Turns an incoming push message's key-value data into a shown notification. handleFCMMessage logs
 * each pair when logging is on and asks the subclass for a NotificationInfo. Unless that is null,
 * it builds the notification through createNotification2 and shows it under the info's id, using
 * the session's context.
 */
package com.qualavik.appframework.notification;

import android.app.Notification;
import android.content.Context;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.AppLog;

import java.util.Map;

public abstract class FcmMessageHandler {

    protected abstract NotificationInfo buildNotificationInfo(Map<String, String> data); // return null if you would handle notification yourself
    protected Notification createNotification2(Context context, NotificationInfo info) {
        // to change notification appearance, override this method.
        return NotificationHelper.getInstance().createNotification(context, info);
    }

    public void handleFCMMessage(Map<String,String> messageData) {
        if(AppLog.canLog) {
            AppLog.writeLog("FCM Message Received");
            for(String key : messageData.keySet()) {
                AppLog.writeLog(key + " : " + messageData.get(key));
            }
        }
        NotificationInfo noti = buildNotificationInfo(messageData);
        if(noti != null) {
            Context context = SessionManager.getInstance().getContext();
            // Subclasses overriding createNotification2 change only how the notification is built;
            // choosing the id and showing it stay here.
            Notification notification = createNotification2(context, noti);
            NotificationHelper.getInstance().showNotification(context, notification, noti.getNotiId());
        }
    }

}

/*
 * Builds the notification for each push message from the logo icon, the message's title and text,
 * and an Intent that opens IntroActivity.
 */
package com.peltazo.blackbox;

import android.content.Intent;

import com.peltazo.blackbox.ui.timeline.IntroActivity;
import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.notification.FcmMessageHandler;
import com.qualavik.appframework.notification.NotificationHelper;
import com.qualavik.appframework.notification.NotificationInfo;

import java.util.Map;

/**
 * Turns a push message's "title" and "text" into a notification that opens the app.
 */
public class BlackBoxMessageHandler extends FcmMessageHandler {
    @Override
    protected NotificationInfo buildNotificationInfo(Map<String, String> data) {
        Intent intent = new Intent(SessionManager.getInstance().getContext(), IntroActivity.class);
        // NEW_TASK lets the activity start from a context that may not be an activity, as when a
        // push arrives with no screen open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing "title" or "text" key gives null for that part; no other data fields are read.
        return new NotificationInfo(R.drawable.logo_stable, data.get("title"), data.get("text"), (String) null,
                NotificationHelper.IntentType.Activity, intent);
    }
}

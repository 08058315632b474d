/*
 * Posts the new-record notification when its alarm fires with mode 2; any other mode, or a missing
 * one (read as 0), does nothing.
 */
package com.peltazo.blackbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltazo.blackbox.MainActivity;
import com.peltazo.blackbox.R;
import com.qualavik.appframework.notification.NotificationHelper;
import com.qualavik.appframework.notification.NotificationInfo;

/**
 * The alarm that BlackBoxUtils.showBlackBoxAddMessage sets. Mode 2 posts the "new record" notice,
 * whose text comes in "message_id"; the notice opens the home.
 */
public class BroadCastD extends BroadcastReceiver {
    public static final int MODE_NEW_RECORD = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("mode", 0) == MODE_NEW_RECORD) {
            Intent open = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a receiver's context, which
            // is not an activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The title is always the app name and the text is the "message_id" string extra,
            // passed as null when that extra is missing.
            NotificationInfo info = new NotificationInfo(R.drawable.logo_stable, context.getString(R.string.app_name),
                    intent.getStringExtra("message_id"), (String) null, NotificationHelper.IntentType.Activity, open);
            NotificationHelper.getInstance().showNotification(context, info);
        }
    }
}

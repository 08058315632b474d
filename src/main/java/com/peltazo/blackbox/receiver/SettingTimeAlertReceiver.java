package com.peltazo.blackbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltazo.blackbox.cache.AlarmScheduler;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.call.LocationTracker;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

/**
 * The alarms of the time window (BlackBoxUtils.PREF_KEY_SETTING_START_TIME to
 * PREF_KEY_SETTING_END_TIME): its start records a wake-up, its end a sleep, and a check records
 * the current place.
 */
public class SettingTimeAlertReceiver extends BroadcastReceiver {

    /**
     * Cancels the window's start alarm (true) or its end alarm (false).
     */
    public static void cancelAlarm(boolean isStart) {
        if (isStart)
            AlarmScheduler.getInstance().cancelReceiver(BlackBoxUtils.PREF_KEY_SETTING_START_TIME, SettingTimeAlertReceiver.class, BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP);
        else
            AlarmScheduler.getInstance().cancelReceiver(BlackBoxUtils.PREF_KEY_SETTING_END_TIME, SettingTimeAlertReceiver.class, BlackBoxUtils.TIME_ALARM_ACTION_SLEEP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP.equals(action))
            LocationTracker.writeNowTimeLine(0, TimelineItem.ItemType.Wakeup);
        else if (BlackBoxUtils.TIME_ALARM_ACTION_SLEEP.equals(action))
            LocationTracker.writeNowTimeLine(0, TimelineItem.ItemType.Sleep);
        else if (BlackBoxUtils.TIME_ALARM_ACTION_CHECK_ACTIVE.equals(action))
            LocationTracker.getInstance().writeCurrentPlace();
    }
}

/*
 * Schedules and cancels one-shot AlarmManager alarms that either send a broadcast to a receiver
 * class or start a service class, through one lazily created shared instance. Each alarm's
 * PendingIntent is identified by the hash of its name together with the target class and action. A
 * cancel call therefore matches an alarm only when it passes the same name, class and action and
 * uses the same receiver or service variant as the schedule call. Scheduling the same name again
 * replaces the earlier alarm. Each call takes its Context from SessionManager.
 */
package com.peltazo.blackbox.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.AppLog;
import com.peltazo.blackbox.timing.DateTime;

public class AlarmScheduler {

	static AlarmScheduler instance;
	AlarmScheduler() {
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static AlarmScheduler getInstance() {
		if (instance == null) {
			instance = new AlarmScheduler();
		}
		return instance;
	}
	
	public void cancelReceiver(String name, Class target, String action) {
        if (AppLog.canLog) {
        	AppLog.writeLog(AppLog.TAG_ALARM, "AlarmScheduler : Cancel - " + name);
        }
		Context context = SessionManager.getInstance().getContext();
        Intent intent = new Intent(context, target);
       	intent.setAction(action);
        // The PendingIntent is rebuilt from the same request code and intent so that
        // AlarmManager.cancel finds the alarm set by scheduleReceiver.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
	}

	public void cancelService(String name, Class target, String action) {
        if (AppLog.canLog) {
        	AppLog.writeLog(AppLog.TAG_ALARM, "AlarmScheduler : Cancel - " + name);
        }
		Context context = SessionManager.getInstance().getContext();
        Intent intent = new Intent(context, target);
       	intent.setAction(action);
        final PendingIntent pendingIntent = PendingIntent.getService(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
	}

	/**
	 * Here triggerAt is an offset in milliseconds, not an absolute time.
	 */
	public void scheduleReceiver(String name, long triggerAt, Class target, String action) {
        if (AppLog.canLog) {
        	AppLog.writeLog(AppLog.TAG_ALARM, "AlarmScheduler : Schedule - " + name + "/ delay = " +triggerAt);
        }
		Context context = SessionManager.getInstance().getContext();
        Intent intent = new Intent(context, target);
       	intent.setAction(action);
       	// delay is counted from the start of the current minute
       	triggerAt = triggerAt + (System.currentTimeMillis() / 60000) * 60000;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final DateTime dt = new DateTime(triggerAt);
        Log.d("TIME", name + "> " + dt.getDateStr("/") + "  " + dt.getHour() + ":" + dt.getMinute() + ":" + dt.getSecond());
        // RTC_WAKEUP wakes the device when the alarm fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
	}

	public void scheduleService(String name, long delay, Class target, String action) {
        if (AppLog.canLog) {
        	AppLog.writeLog(AppLog.TAG_ALARM, "AlarmScheduler : Schedule - " + name);
        }
		Context context = SessionManager.getInstance().getContext();
        Intent intent = new Intent(context, target);
       	intent.setAction(action);
       	// Unlike scheduleReceiver, the delay is counted from the current moment, not from the
       	// start of the minute.
       	long triggerAt = delay + System.currentTimeMillis();
        final PendingIntent pendingIntent = PendingIntent.getService(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Plain RTC does not wake a sleeping device, so the service starts at the next wake after
        // triggerAt.
        alarmMgr.set(AlarmManager.RTC, triggerAt, pendingIntent);
	}	
}

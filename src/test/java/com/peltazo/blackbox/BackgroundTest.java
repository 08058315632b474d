/*
 * Robolectric tests of background recording: a long stay becoming a Place item, screen off and on
 * recording sleep and wake-up, new-record notices fired through alarms, the settings reset and the
 * alarm scheduler. Each test drives the simulated clock, location, broadcasts or alarms, then
 * checks the timeline store through Fixtures.savedItems, whose first item is the newest.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.moveTo;
import static com.peltazo.blackbox.Fixtures.savedItems;
import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.peltazo.blackbox.cache.AlarmScheduler;
import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.receiver.SettingTimeAlertReceiver;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Location is granted and GPS enabled before every test, so the fixes Fixtures.moveTo
        // sends can reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The clock to the given time of today (or a later day).
     */
    void clockTo(int dayOffset, int hour) {
        DateTime now = new DateTime();
        // getDateStr with an empty separator, plus the hour padded to two digits and 0000, names
        // hour:00:00 today, e.g. hour 7 appends 070000; dayOffset whole days are added after.
        long target = new DateTime(now.getDateStr("") + String.format("%02d0000", hour)).getMilliTime() + dayOffset * DateTime.ONEDAY;
        ShadowSystemClock.advanceBy(Duration.ofMillis(target - now.getMilliTime()));
    }

    @Test
    public void theHomeStartsTheServiceWhichRecordsAStayOfMoreThan19Minutes() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started-service intents come out in start order, one per call.
        Intent started = shadowOf(app).getNextStartedService();
        // Library services (analytics) may start first.
        while (started.getComponent() == null || !BlackboxService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app).getNextStartedService();
        // Built from the intent the home sent, then given start id 1 with no flags, as the system
        // would deliver it.
        Robolectric.buildService(BlackboxService.class, started).create().startCommand(0, 1);
        assertTrue(BlackboxService.isBlackBoxStarted());

        // Three fixes ten minutes apart, all within a few meters, make a twenty-minute stay, past
        // the 19 minutes the test name gives.
        moveTo(37.5000, 127.0000);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        moveTo(37.5001, 127.0001);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // About 14 m from the first fix: still the same place, after 20 minutes.
        moveTo(37.5000, 127.0001);
        waitUntil(() -> savedItems().size() == 1);
        TimelineItem place = savedItems().get(0);
        assertEquals(TimelineItem.ItemType.Place, place.getItemType());
        // The text matches Double.toString of the first fix, 37.5 and 127.0; a mean of the three
        // fixes would give a longitude of 127.0000666…
        assertEquals("37.5|127.0", place.getContentData());
        assertEquals(50, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        waitUntil(() -> ((android.widget.ListView) home.findViewById(R.id.list_timeline)).getCount() == 1);

        // Going 1 km away and staying 15 minutes records nothing more.
        moveTo(37.5090, 127.0000);
        // Fifteen minutes is under the 19-minute stay, so no second Place item is expected.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        moveTo(37.5091, 127.0000);
        waitUntil(() -> true);
        assertEquals(1, savedItems().size());
    }

    @Test
    public void screenOffAtNightAndOnInTheMorningRecordSleepAndWakeUpAcrossAMonthsEnd() throws Exception {
        // The last day of a month, 23:00.
        DateTime now = new DateTime();
        // Counts the days until tomorrow falls in another month: on the 29th of a 30-day month the
        // 30th still matches and the 1st doesn't, so 1.
        int daysToMonthEnd = 0;
        while (new DateTime(now.getMilliTime() + (daysToMonthEnd + 1) * DateTime.ONEDAY).getMonth() == now.getMonth())
            daysToMonthEnd++;
        // 23:00 on the month's last day, so the wake-up lands on the next month's first.
        clockTo(daysToMonthEnd, 23);
        Robolectric.buildService(BlackboxService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitUntil(() -> true);
        // Read right after screen off, this is the time the Sleep item must carry.
        long sleptAt = new DateTime().getMilliTime();
        clockTo(1, 7);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on at 07:00 the next morning should add both the Sleep and the Wakeup items.
        waitUntil(() -> savedItems().size() == 2);

        // The wake-up is the newer item, so it comes first.
        TimelineItem wakeup = savedItems().get(0);
        TimelineItem sleep = savedItems().get(1);
        assertEquals(TimelineItem.ItemType.Sleep, sleep.getItemType());
        // Compared in whole seconds, so milliseconds between the broadcast and the record don't
        // matter.
        assertEquals(sleptAt / 1000, Long.parseLong(sleep.getDateTime()) / 1000);
        assertEquals(TimelineItem.ItemType.Wakeup, wakeup.getItemType());
        assertEquals(7, new DateTime(Long.parseLong(wakeup.getDateTime())).getHour());
    }

    @Test
    public void aNewRecordPostsItsNoticeWhenItsAlarmFires() throws Exception {
        // SilentPhoto is a type that has a notice text; the content is left empty.
        BlackBoxUtils.showBlackBoxAddMessage(new TimelineItem(TimelineItem.ItemType.SilentPhoto, new DateTime().getMilliTime(), ""));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(new DateTime().getMilliTime() + 2000, alarm.getTriggerAtMs(), 100);

        // Sending the alarm's PendingIntent runs what the alarm runs when it fires.
        alarm.operation.send();
        waitUntil(() -> true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.add_new_record_silentphoto), notice.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A type with no notice sets no alarm.
        BlackBoxUtils.showBlackBoxAddMessage(new TimelineItem(TimelineItem.ItemType.Place, new DateTime().getMilliTime(), ""));
        waitUntil(() -> true);
        // getNextScheduledAlarm took the first alarm off the shadow's list, so null here means the
        // Place call scheduled none.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void theTestNoticeGoesThroughTheFiveRecordTexts() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ArrayList<String> texts = new ArrayList<>();
        // Six calls against five texts: the sixth wraps round to the first.
        for (int i = 0; i < 6; i++) {
            BlackBoxUtils.showBlackBoxAddMessageTest();
            // Runs main-looper work posted within 100 ms, so the alarm is in place before it is
            // read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Taking the alarm removes it, so each pass reads the alarm its own call set.
            PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
            // The message_id extra carries the text itself, which the asserts compare with string
            // resources.
            texts.add(shadowOf(operation).getSavedIntent().getStringExtra("message_id"));
        }
        assertEquals(app.getString(R.string.add_new_record_calltext), texts.get(0));
        assertEquals(app.getString(R.string.add_new_record_silentphoto), texts.get(4));
        assertEquals(texts.get(0), texts.get(5));
    }

    @Test
    public void resetSettingPutsTheDefaultsBackAndCancelsTheWindowsAlarms() {
        // Two receiver alarms, keyed by the start and end time preference names.
        AlarmScheduler.getInstance().scheduleReceiver(BlackBoxUtils.PREF_KEY_SETTING_START_TIME, 60000, SettingTimeAlertReceiver.class, BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP);
        AlarmScheduler.getInstance().scheduleReceiver(BlackBoxUtils.PREF_KEY_SETTING_END_TIME, 120000, SettingTimeAlertReceiver.class, BlackBoxUtils.TIME_ALARM_ACTION_SLEEP);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // Non-default values, so the reset below has something to put back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BlackBoxUtils.PREF_KEY_SETTING_START_TIME, "0500").putBoolean(BlackBoxUtils.PREF_KEY_SETTING_SLEEP, false).commit();

        BlackBoxUtils.resetSetting(app);

        // Resetting cancels both window alarms as well as restoring the preferences.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("0700", PreferenceManager.getDefaultSharedPreferences(app).getString(BlackBoxUtils.PREF_KEY_SETTING_START_TIME, null));
        assertEquals("2130", PreferenceManager.getDefaultSharedPreferences(app).getString(BlackBoxUtils.PREF_KEY_SETTING_END_TIME, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BlackBoxUtils.PREF_KEY_SETTING_SLEEP, false));
    }

    @Test
    public void aServiceAlarmIsCancelledByItsNameAndAction() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        AlarmScheduler.getInstance().scheduleService("check", 60000, BlackboxService.class, BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The cancel matches on the same name, service class and action as the schedule.
        AlarmScheduler.getInstance().cancelService("check", BlackboxService.class, BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void theWindowsAlarmsRecordWakeUpAndSleep() throws Exception {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(BlackBoxUtils.TIME_ALARM_ACTION_WAKEUP).setPackage(app.getPackageName()));
        waitUntil(() -> savedItems().size() == 1);
        assertEquals(TimelineItem.ItemType.Wakeup, savedItems().get(0).getItemType());

        // With sleep recording switched off, the sleep alarm should add nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(BlackBoxUtils.PREF_KEY_SETTING_SLEEP, false).commit();
        app.sendBroadcast(new Intent(BlackBoxUtils.TIME_ALARM_ACTION_SLEEP).setPackage(app.getPackageName()));
        waitUntil(() -> true);
        assertEquals(1, savedItems().size());
        assertFalse(savedItems().get(0).getItemType() == TimelineItem.ItemType.Sleep);
    }
}

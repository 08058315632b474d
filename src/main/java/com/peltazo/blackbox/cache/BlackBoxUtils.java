/*
 * Central static helpers and constants for the blackbox app: event ids, preference keys,
 * membership state, screen density and a shared random source, plus routines that build photo file
 * names, load downscaled bitmaps, reset preferences to defaults, ask the media scanner to index
 * files and announce new timeline items. `init` must run before `getRandomInt`, and therefore
 * before the test-data generator, because `random` starts null. Shortcut sizes stay 0 until
 * `setScreenDensity` is called. A new timeline item flows through `showBlackBoxAddMessage`, which
 * vibrates, schedules a notification broadcast through `AlarmManager` and dispatches
 * `EVT_ID_TIMELINE_ADDED` to `CommandDispatcher` listeners.
 */
package com.peltazo.blackbox.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.Time;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.animation.ImageUtils;
import com.qualavik.appframework.animation.PrefStore;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.command.DelayedCommand;
import com.peltazo.motion.MotionRecognizer;
import com.peltazo.blackbox.MainActivity;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.receiver.BroadCastD;
import com.peltazo.blackbox.receiver.SettingTimeAlertReceiver;
import com.peltazo.blackbox.timing.DateTime;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.task.TimelineItemSaver;

import java.io.File;
import java.util.Random;

public class BlackBoxUtils {
    public static final int DT_BOOKMARK_NAME = 100;

    public static final int REQ_WRITE_TIMELINE = 1;

    public static final int EVT_ID_TIMELINE_ADDED = 100;
    public static final int EVT_ID_TIMELINE_UPDATED = 101;
    public static final int EVT_ID_TIMELINE_EXPAND = 102;
    public static final int EVT_ID_TIMELINE_COLLAPSE = 103;
    public static final int EVT_ID_SCREEN_ON = 104;
    public static final int EVT_ID_CLOSE_CARD = 105;
    public static final int EVT_ID_ACTIVITY_CHANGED = 106;
    public static final int EVT_ID_SCREEN_OFF = 107;
    public static final int EVT_ID_TIMELINE_DISPLAY = 108;
    public static final int EVT_ID_HOME_RESUMED = 109;
    public static final int EVT_ID_EVT_FINISH_INTRO = 110;
    public static final int EVT_ID_SAVE_PHOTO = 200;
    public static final int EVT_ID_SAVE_CANCEL = 201;
    public static final int EVT_ID_FINISH_TAKE_PHOTO = 202;

    public static final int BOOKMARK_ID_NAVER = 0;
    public static final int BOOKMARK_ID_GOOGLE = 1;
    public static final int BOOKMARK_ID_YOUTUBE = 2;
    public static final int BOOKMARK_ID_INSTAGRAM = 3;
    public static final int BOOKMARK_ID_TWITTER = 4;
    public static final int BOOKMARK_ID_WIKI = 5;

    public static final int UICMD_CLOSE_POPUP = 1;

    public static final int TIMELINE_PHOTO_HEIGHT = 80;
    public static final int TIMELINE_WRITER_MAX_PHOTOS = 30;
    public static final long SAVE_TIME_LIMITED = 0;

    /**
     * `"release".contains("release")` is always true, so this constant is always false.
     */
    public static final boolean IS_DEV_MODE = !("release".contains("release"));  // 개발용, 테스트 버전에 대한 구분
    public static final boolean IS_TEST_MODE = false;

    public static final String TIME_ALARM_ACTION_SLEEP = "com.peltazo.blackbox.action.TIME_SLEEP";
    public static final String TIME_ALARM_ACTION_WAKEUP = "com.peltazo.blackbox.action.TIME_WAKEUP";
    public static final String TIME_ALARM_ACTION_CHECK_ACTIVE = "com.peltazo.blackbox.action.TIME_CHECK_ACTIVE";

    public static final String PREF_KEY_FIRST_START = "is_first_start";
    public static final String PREF_KEY_STARTTIME = "starttime"; // long
    public static final String PREF_KEY_SAVETIME = "savetime"; // long
    public static final String PREF_KEY_OVER_LIMITED = "savetime_first"; // boolean
    public static final String PREF_KEY_LISTSHOWED = "isListShowed"; // boolean
    public static final String PREF_KEY_LISTSHOWED_FIRSTLOG = "isList_first_log";
    public static final String PREF_KEY_BATTERY_LEVEL_DOWN = "battery_level_down";
    public static final String PREF_KEY_LAST_DB_TIME = "last_db_save_time"; // long
    public static final String PREF_KEY_BLACKBOXSTARTED = "isBlackBoxStarted"; // int
    public static final String PREF_KEY_SETTING_TIME = "time_setting"; // boolean
    public static final String PREF_KEY_SETTING_START_TIME = "time_setting_start"; // String "0000"
    public static final String PREF_KEY_SETTING_END_TIME = "time_setting_end"; // String "0000"
    public static final String PREF_KEY_SETTING_CYCLE = "setting_save_cycle"; // int
    public static final String PREF_KEY_SETTING_BATTERY = "setting_battery"; // int

    public static final String PREF_KEY_SETTING_SLEEP = "cb_sleep"; // boolean
    public static final String PREF_KEY_SETTING_WAKEUP = "cb_wakeup"; // boolean

    public static final String PREF_KEY_SETTING_WHERE = "cb_where"; // boolean
    public static final String PREF_KEY_SETTING_CAMERA = "cb_camera"; // boolean
    public static final String PREF_KEY_SETTING_RECORD_CALL = "cb_call_record"; // boolean
    public static final String PREF_KEY_SETTING_TEXT_CALL = "cb_call_text"; // boolean
    public static final String PREF_KEY_SETTING_RECORD_TALK = "cb_talk_record"; // boolean
    public static final String PREF_KEY_SETTING_TEXT_TALK = "cb_talk_text"; // boolean

    public static final String PREF_KEY_PASSWORD = "password"; // String
    public static final String PREF_KEY_MEMBERSHIP = "membership_level";
    public static final String PREF_KEY_APP_VERSION = "app_version";

    public static final String PREF_KEY_LAST_VERSIONCHECK = "last_versioncheck";
    public static final String PREF_KEY_PREV_LOCATION_LAT = "prev_location_lat";
    public static final String PREF_KEY_PREV_LOCATION_LNG = "prev_location_lng";

    public static boolean isMembershipEnabled = false; // 멤버쉽 가능 여부
    /**
     * Starts at `Prime72`; `resetSetting` sets it back to `Prime72` only when
     * `isMembershipEnabled` is true.
     */
    public static MembershipLevel membershipLevel = MembershipLevel.Prime72;
    public static final int BasicMaxItem = 10;
    public static final int GoldMaxItem = 30;
    public static long MIN_STORAGE = 100 * 1000 * 1000;   // 100MB

    public static boolean voiceRecognitionNotAvailable = true;    // 음성인식이 불가능한 단말의 경우

    /**
     * Stays null until `init` seeds it, so `getRandomInt` with a range above 1 needs `init` first.
     */
    static Random random = null;
    /**
     * Defaults to 0, which makes both shortcut sizes 0 until `setScreenDensity` runs.
     */
    static float screenDensity;

    public static MotionRecognizer motionRecognizer = null;

    /**
     * Writes 20 consecutive days of sample timeline items, one `addTestEvents` call per day, each
     * starting 7 hours after the parsed base time.
     */
    public static void makeTestData() {
        DateTime dateTime = new DateTime("20180101000000");
        // 7 * 60 * 60 * 1000 = 25,200,000 ms, which still fits in an int before it is added to the
        // long.
        long now = dateTime.getMilliTime() + 7 * 60 * 60 * 1000;

        for (int i = 0; i < 20; i++) {
            addTestEvents(now);
            // Advances exactly 86,400,000 ms, so each day's wakeup lands at the same clock offset.
            now = now + 24 * 60 * 60 * 1000;
        }
    }

    /**
     * Saves one Wakeup item at `now`, then between 5 and 29 random items spaced `unit` apart, then
     * one Sleep item. Each item goes through its own `TimelineItemSaver`.
     */
    private static void addTestEvents(long now) {
        String currentLocationData = 37.3964629 + "|" + 127.0987353;

        String call_voice_text = "6일 가요계에 따르면 워너원, 세븐틴, 몬스타엑스, 아스트로, 스누퍼, 크나큰 등이 올해 개최될 MBC '2018 아이돌 스타 육상 선수권대회'(이하 '아육대') 볼링 종목 도전을 결정짓고 준비에 한창이다.";
        String chat_voice_text = "그룹 멤버들 전원 참가가 아닌, 팀을 대표할 두 명의 선수가 2인 1조로 출전해 진검승부를 벌일 예정이다. 남녀 따로 경기가 진행되며 여자 볼링에는 마마무, 러블리즈 등이 라인업에 이름을 올렸다.";
        String call_text = "이번에 처음으로 선보이는 종목이기에 어떤 아이돌 스타가 반짝 떠오를지 기대를 모은다. 또한 최근 '볼링'이 대중의 사랑을 받는 스포츠로 떠올라 더 많은 이목이 집중될 것으로 보인다. ";
        String chat_text = "한편 '아육대'는 2010년 처음 전파를 탔으며,\n 8년 째 매년 명절 시청자들을 찾고 있다.\n 지난 추석에는 MBC 총파업으로\n 인해 취소됐다.\n 이번 '아육대' 연출은 허항 PD가 맡았으며,\n 종목은 개인육상, 계주, 양궁 ,\n 에어로빅(남), 리듬체조(여)로\n 구성해 준비 중이다. 아이돌의 부상의 최소화\n 하기 위해 위험 종목이었던 풋살과 농구를 폐지하고,\n '볼링'을 신설해 색다른 재미를\n 선사하겠다는 계획이다.";

        String chat_text2 = "말 한 번 잘못했다가 잘 나가는 '나혼자 산다'에서 하차할 뻔 했다. 새삼 언제나 '말조심'을 해야 한다는 걸 깨닫게 한 이시언이다. ";

        double lat = 37.3964629;
        double lng = 127.0987353;

        // Any device language other than Korean swaps in the English texts and a different pair of
        // base coordinates.
        if (!SessionManager.getInstance().getContext().getResources().getConfiguration().locale.getLanguage().equals("ko")) {
            call_voice_text = "A fitness app that posts a map of its users’ activity has unwittingly revealed the locations and habits of military bases and personnel, including those of American forces in Iraq and Syria, security analysts say.";
            chat_voice_text = "The app, Strava, which calls itself “the social network for athletes,” allows millions of users to time and map their workouts and to post them online for friends to see, ";

            call_text = "and it can track their movements at other times. The app is especially popular with young people who are serious about fitness, which describes many service members.";
            chat_text = "Since November, the company has published a global “heat map” showing the movements of people who have made their posts public.";

            chat_text2 = "Strava “is sitting on a ton of data that most intelligence entities would literally kill to acquire,” Dr. Jeffrey Lewis of the Middlebury Institute of International Studies at Monterey, Calif., warned on Twitter.";

            lat = 40.7127753;
            lng = -74.0059728;
        }

        // `getRandomInt(25)` yields 0..24, so `count` ranges from 5 to 29.
        int count = getRandomInt(25) + 5;
        // One extra slot per started ten events: count 5..9 gives 2, 10..19 gives 3 and 20..29
        // gives 4.
        int round = (int) ((count / 10) + 1);

        // 17 hours spread over the events of the day
        long unit = (17 * 3600000L) / (count + round);

        TimelineItem item;
        TimelineItemSaver saver;

        String locationData = null;

        // wakeup
        item = new TimelineItem(TimelineItem.ItemType.Wakeup, now, "", currentLocationData);
        saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
        saver.setData(item);
        saver.execute();

        for (int i = 0; i < count; i++) {
            now += unit;

            // The offset is drawn from 0..4,999,999 and shifted down by 2,500,000, so after
            // dividing by 1E06 each point lies within ±2.5 degrees of the base coordinate.
            double pointLat = ((float) getRandomInt(5 * 1000 * 1000) - 2.5f * 1000 * 1000) / 1E06 + lat;
            double pointLng = ((float) getRandomInt(5 * 1000 * 1000) - 2.5f * 1000 * 1000) / 1E06 + lng;

            currentLocationData = pointLat + "|" + pointLng;
            // `locationData` is rebuilt each pass, so fields appended below never pile up across
            // iterations. `currentLocationData` keeps the bare "lat|lng" form for the final Sleep
            // item.
            locationData = currentLocationData;

            // 10 sec ~ 10min
            long duration = 1000 * (10 + (long) getRandomInt(600));

            try {
                // Blocks the calling thread 50 ms per generated item, so a day of 29 items waits
                // about 1.45 seconds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // `r` is 0..5 and every case assigns both `item` and `saver`, so the `default` branch
            // is never taken.
            int r = getRandomInt(6);
            switch (r) {
                case 0:
                    item = new TimelineItem(TimelineItem.ItemType.Place, now, "", locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                case 1:
                    // Appends three more pipe-separated fields after "lat|lng", such as
                    // "37.1|127.2| |60000| ", where the middle value is the duration in ms.
                    locationData += "| |" + duration + "| ";
                    item = new TimelineItem(TimelineItem.ItemType.ChatText, now, chat_text, locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                case 2:
                    locationData += "| |" + duration + "|asdf";
                    item = new TimelineItem(TimelineItem.ItemType.ChatVoice, now, chat_voice_text, locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                case 3:
                    locationData += "|재클린|" + duration + "|234";
                    item = new TimelineItem(TimelineItem.ItemType.CallText, now, call_text, locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                case 4:
                    locationData += "|로드문|" + duration + "|234";
                    item = new TimelineItem(TimelineItem.ItemType.CallVoice, now, call_voice_text, locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                case 5:
                    locationData += "| |" + duration + "| ";
                    item = new TimelineItem(TimelineItem.ItemType.ChatText, now, chat_text2, locationData);
                    saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
                    break;

                default:
                    break;
            }

            saver.setData(item);
            saver.execute();
        }

        // sleep
        item = new TimelineItem(TimelineItem.ItemType.Sleep, now + unit, "", currentLocationData);
        saver = new TimelineItemSaver(SessionManager.getInstance().getContext(), item);
        saver.setData(item);
        saver.execute();
    }

    /**
     * Returns null as soon as a file with the timestamp name exists; no numbered alternative is
     * tried. `extension` is given without a dot, because the dot is added here.
     */
    public static String getNewFilename(String path, String extension) {      // return null if failed
        String fileName = path + "/" + new DateTime().toString() + "." + extension;
        if (FileUtils.fileExists(fileName))
            return null;

        return fileName;
    }

    /**
     * Decodes with denominator 4, then 2, then 1, keeping the first result with at least
     * `maxPixels` pixels, or the denominator-1 result when none qualifies. For example, with
     * `maxPixels` of 1,000,000 and a 1000x750 result at denominator 4 (750,000 pixels), that
     * bitmap is discarded and denominator 2 is tried.
     */
    public static Bitmap loadBitmapFromFile(String fileName, int maxPixels) {  // if return value is null, failed
        Bitmap bitmap = null;

        int denominator = 4;
        while (true) {
            bitmap = ImageUtils.createImageFromFile(fileName, denominator);
            // A failed decode at any step ends the whole load with null, even when an earlier
            // attempt had succeeded.
            if (bitmap == null)
                return null;

            int w, h;
            w = bitmap.getWidth();
            h = bitmap.getHeight();

            if (denominator == 1 || (w * h) >= maxPixels)
                break;

            denominator = denominator / 2;

            // Recycling the rejected attempt releases its pixel memory before the larger decode is
            // made.
            bitmap.recycle();
            bitmap = null;
        }

        return bitmap;
    }

    public static MembershipLevel getMembershipLevel() {
        return membershipLevel;
    }

    public enum MembershipLevel {
        Basic, Gold, Prime, Prime72
    }

    public static String getPhotoLibraryPath() {
        // This folder is the root for `getNewExternalPhotoFilename`; temp files go into its "temp"
        // subfolder.
        return Environment.getExternalStorageDirectory().getPath() + "/Blackbox";
    }

    public static String getNewExternalPhotoFilename(boolean isTemp) {
        // Defaults to ".jpg"; the two-argument form expects the extension with its leading dot,
        // unlike `getNewFilename`.
        return getNewExternalPhotoFilename(isTemp, ".jpg");
    }

    public static String getNewExternalPhotoFilename(boolean isTemp, String extension) {
        Time t = new Time();
        t.setToNow(); // get system time

        // `Time.month` is zero-based, hence the + 1. Every field is zero-padded, so 9:05:07
        // becomes "_090507" after the date part.
        String filenamePrefix = String.format("%04d%02d%02d_%02d%02d%02d", t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second);

        String path = getPhotoLibraryPath();
        if (isTemp)
            path += "/temp";
        // The directory is created before probing, so the readability checks below run against an
        // existing folder.
        FileUtils.makeDirectory(path);

        int index = 1;
        String fileName;
        File file;

        fileName = path + "/" + filenamePrefix + extension;

        // Tries the bare prefix first and then the suffixes _1 through _99, which is 100
        // candidates. A file that can't be read counts as a free name, and null is returned only
        // when all 100 candidates are taken.
        while (true) {
            file = new File(fileName);
            if (file.canRead() == false)
                return file.toString();

            if (index == 100)
                break;

            fileName = path + "/" + filenamePrefix + "_" + index + extension;
            index++;
        }

        return null;
    }

    /**
     * Restores every stored setting to its default: -1 for the started flag, 0 for the stored
     * times, "0700" and "2130" as the HHMM window, and an empty password. It then cancels the
     * scheduled time alarms for both `cancelAlarm` flag values.
     */
    public static void resetSetting(Context context) {
        PrefStore.setIntValue(context, PREF_KEY_BLACKBOXSTARTED, -1);
        PrefStore.setLongValue(context, PREF_KEY_STARTTIME, 0);
        PrefStore.setLongValue(context, PREF_KEY_SAVETIME, 0);
        PrefStore.setBoolValue(context, PREF_KEY_OVER_LIMITED, true);
        PrefStore.setBoolValue(context, PREF_KEY_LISTSHOWED, true);
        PrefStore.setLongValue(context, PREF_KEY_LAST_DB_TIME, 0);

        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_SLEEP, true);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_WAKEUP, true);
        PrefStore.setIntValue(context, BlackBoxUtils.PREF_KEY_SETTING_BATTERY, 2);
        PrefStore.setIntValue(context, BlackBoxUtils.PREF_KEY_SETTING_CYCLE, 1);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_WHERE, true);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_CAMERA, true);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_RECORD_CALL, true);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_TEXT_CALL, false);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_RECORD_TALK, true);
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_TEXT_TALK, false);
        PrefStore.setStrValue(context, BlackBoxUtils.PREF_KEY_PASSWORD, "");
        PrefStore.setBoolValue(context, BlackBoxUtils.PREF_KEY_SETTING_TIME, false);
        PrefStore.setStrValue(context, BlackBoxUtils.PREF_KEY_SETTING_START_TIME, "0700");
        PrefStore.setStrValue(context, BlackBoxUtils.PREF_KEY_SETTING_END_TIME, "2130");

        // The membership preference and the in-memory level are reset only when membership is
        // enabled; otherwise both keep their current values.
        if (BlackBoxUtils.isMembershipEnabled) {
            PrefStore.setStrValue(context, BlackBoxUtils.PREF_KEY_MEMBERSHIP, context.getString(R.string.membership_prime_time));
            BlackBoxUtils.membershipLevel = BlackBoxUtils.MembershipLevel.Prime72;
        }

        SettingTimeAlertReceiver.cancelAlarm(true);
        SettingTimeAlertReceiver.cancelAlarm(false);
    }

    public static int getShortCutWidth() {
        // Converts 48 density-independent units to pixels, for example 96 at density 2.0 or 72 at
        // density 1.5, truncated toward zero.
        return (int) (48 * screenDensity);
    }

    public static int getShortCutHeight() {
        return (int) (48 * screenDensity);
    }

    public static float getScreenDensity() {
        return screenDensity;
    }

    public static void setScreenDensity(float density) {
        screenDensity = density;
    }

    public static void init(Context context) {
        // Seeds from the wall clock, so each process start produces a different sequence.
        random = new Random(System.currentTimeMillis());
    }

    public static int getRandomInt(int range) {
        // Ranges of 1 or less return 0 without touching `random`, because `nextInt` rejects a
        // bound of zero or below and a bound of 1 could only yield 0.
        if (range <= 1)
            return 0;

        return random.nextInt(range);
    }

    public static void broadcastNewMedia(Context context, String file) {
        Uri contentUri = Uri.parse("file://" + file);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    static public String getResString(int id) {
        // Id 0 means "no string" and maps to an empty result without a resource lookup, matching
        // the 0 returned by the push-string lookups below.
        if (id == 0)
            return "";

        return SessionManager.getInstance().getContext().getString(id);
    }

    /**
     * Tells the main activity if one exists, vibrates for 50 ms, schedules a delayed push
     * notification for the item's type and dispatches `EVT_ID_TIMELINE_ADDED` with the item to
     * event listeners.
     */
    static public void showBlackBoxAddMessage(TimelineItem item) {
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().handleBlackBoxAdd();

        Vibrator v = (Vibrator) SessionManager.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);

        DelayedCommand command = new DelayedCommand(1);
        // The item type travels as the command's data and is cast back to `TimelineItem.ItemType`
        // in the completion callback.
        command.setData(item.getItemType());
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                try {
                    int msgId = TimelineItem.getTimeLineTypePushStringId((TimelineItem.ItemType) command.getData());
                    // Item types with no push text return 0, so no notification is scheduled for
                    // them.
                    if (msgId == 0)
                        return;

                    AlarmManager alarmManager = (AlarmManager) SessionManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(SessionManager.getInstance().getContext(), BroadCastD.class);
                    intent.putExtra("mode", BroadCastD.MODE_NEW_RECORD);
                    // Despite the key "message_id", the extra carries the resolved message text,
                    // not the resource id.
                    intent.putExtra("message_id", BlackBoxUtils.getResString(msgId));
                    // Request code 0 with `FLAG_UPDATE_CURRENT` reuses one `PendingIntent` with
                    // refreshed extras. Because `AlarmManager.set` replaces any alarm already set
                    // for that intent, items added within the same 2-second window leave only the
                    // latest message pending.
                    PendingIntent sender = PendingIntent.getBroadcast(SessionManager.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The broadcast to `BroadCastD` fires 2000 ms after the callback runs and
                    // wakes the device if needed.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, new DateTime().getMilliTime() + 2000, sender);
                } catch (Exception e) {
                }
            }
        });
        command.execute();

        CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, item);
    }

    /**
     * Uses the same alarm path as `showBlackBoxAddMessage`, but with a 100 delay value, text from
     * `getNextPushStringId` and no vibration or event dispatch. It reuses the same request code,
     * so it replaces any pending new-record alarm.
     */
    static public void showBlackBoxAddMessageTest() {
        DelayedCommand command = new DelayedCommand(100);
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                try {
                    int msgId = TimelineItem.getNextPushStringId();
                    if (msgId == 0)
                        return;

                    AlarmManager alarmManager = (AlarmManager) SessionManager.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(SessionManager.getInstance().getContext(), BroadCastD.class);
                    intent.putExtra("mode", BroadCastD.MODE_NEW_RECORD);
                    intent.putExtra("message_id", BlackBoxUtils.getResString(msgId));
                    PendingIntent sender = PendingIntent.getBroadcast(SessionManager.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, new DateTime().getMilliTime() + 2000, sender);
                } catch (Exception e) {
                }
            }
        });
        command.execute();
    }
}

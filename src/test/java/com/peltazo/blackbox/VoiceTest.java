/*
 * Tests spoken commands in the in-app browser. The supporting device is a shadowed speech
 * recogniser fed through Fixtures.say, a contacts provider backed by an in-memory SQLite table,
 * and a fake launcher activity labelled as a memo app. openBrowserWithRecognizer prepares that
 * device and waits until the activity has a recogniser, so it runs before any say. Most tests
 * check the intents, permission requests, volume changes and balloon texts that phrases produce.
 * The last test calls SpeechCommandParser directly and checks its messages and its computed alarm
 * and sleep times against the simulated clock.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.say;
import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.browser.InstalledAppsCommand;
import com.peltazo.blackbox.ui.browser.SpeechCommandParser;
import com.peltazo.blackbox.ui.browser.WebClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The device's contacts, with the people the run puts in.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Created by the first add as an in-memory database, since create(null) has no file.
         */
        static SQLiteDatabase people;

        static void add(String name, String number) {
            if (people == null) {
                people = SQLiteDatabase.create(null);
                // Phone.NUMBER is the column name data1, so the rows fit the contacts columns the
                // app asks for.
                people.execSQL("CREATE TABLE data (display_name TEXT, data1 TEXT)");
            }
            ContentValues row = new ContentValues();
            row.put("display_name", name);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            people.insert("data", null, row);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored and the projection, selection, args and sort go straight to the
            // one table, so every contacts URI reads the same rows.
            return people.query("data", projection, selection, args, null, null, sort);
        }
        /**
         * Writes and type lookups do nothing; only query serves data.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Initialised for each test instance, after Robolectric has created that test's Application.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * A device with a speech recogniser and a memo app; the app starts on it.
     */
    org.robolectric.android.controller.ActivityController<WebClientActivity> openBrowserWithRecognizer() throws Exception {
        // Registers an activity outside the app with a launcher filter and the label 메모장, so the
        // installed-app lookup behind the run command can match it by that label.
        ComponentName memo = new ComponentName("com.example.memo", "com.example.memo.Main");
        ActivityInfo memoInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(memo);
        memoInfo.nonLocalizedLabel = "메모장";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(memo, launcher);
        // Contacts and phone permissions are granted so the call command can look up and dial
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // Done before the activity is built, since the activity checks for a recogniser as it
        // starts.
        Fixtures.startWithSpeechRecognizer();

        org.robolectric.android.controller.ActivityController<WebClientActivity> browser = Robolectric.buildActivity(WebClientActivity.class).setup();
        // Polls until the activity has created its SpeechRecognizer, so later spoken input has one
        // to reach.
        waitUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        return browser;
    }

    @Test
    public void withoutARecognizerNothingListens() throws Exception {
        // Without the Fixtures recogniser setup, the flag is true and the browser creates no
        // recogniser.
        assertTrue(BlackBoxUtils.voiceRecognitionNotAvailable);
        Robolectric.buildActivity(WebClientActivity.class).setup();
        waitUntil(() -> true);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void spokenCommandsSearchCallAndRun() throws Exception {
        // The rows live in the static table, so the contact can be added before the provider is
        // registered.
        DeviceContacts.add("김영희", "010-1234-5678");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        WebClientActivity browser = openBrowserWithRecognizer().get();
        // With no keyword extra, the browser loads the plain search site.
        assertEquals("https://www.google.com", shadowOf((android.webkit.WebView) browser.findViewById(R.id.web_client)).getLastLoadedUrl());

        // The search word ends the phrase. The browser restarts itself with the remaining words as
        // the keyword extra. That new activity loads the search URL with the keyword URI-encoded.
        say("오늘 날씨 검색");
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent search = shadowOf(browser).getNextStartedActivity();
        assertEquals(WebClientActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("오늘 날씨", search.getStringExtra("keyword"));
        WebClientActivity results = Robolectric.buildActivity(WebClientActivity.class, search).setup().get();
        assertEquals("https://www.google.com/search?q=" + Uri.encode("오늘 날씨"), shadowOf((android.webkit.WebView) results.findViewById(R.id.web_client)).getLastLoadedUrl());

        // The name before the call word is looked up in DeviceContacts, and ACTION_DIAL carries
        // the stored number unchanged as a tel: URI.
        say("김영희 전화");
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-1234-5678", dial.getData().toString());

        // The spoken app name matches the label set on memoInfo, so the started component is that
        // activity.
        say("메모장 실행");
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals("com.example.memo.Main", shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNameAndThenTheCallWordAskForContactsFirst() throws Exception {
        WebClientActivity browser = openBrowserWithRecognizer().get();
        // Permissions are revoked after setup, so the call command has to request them, and
        // READ_CONTACTS comes first.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        say("김영희");
        // A name spoken alone is first echoed in the balloon. The call word spoken next applies to
        // that name.
        waitUntil(() -> "김영희".equals(((TextView) browser.findViewById(R.id.tv_parrot_balloon)).getText().toString()));
        say("전화");
        waitUntil(() -> shadowOf(browser).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void comingBackWhileMusicPlaysGivesTheMusicItsVolumeBack() throws Exception {
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        // The music volume is set to 7 before the browser opens. It reads 0 afterwards, so opening
        // the listening browser muted the stream.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
        org.robolectric.android.controller.ActivityController<WebClientActivity> browser = openBrowserWithRecognizer();
        assertEquals(0, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        shadowOf(audio).setIsMusicActive(true);
        browser.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With music marked active, a pause and resume gives the stream back its earlier 7; two
        // seconds of idling let delayed work run.
        assertEquals(7, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void songsAndBoredomAskTheVideoSiteAndOtherWordsShowInTheBalloon() throws Exception {
        WebClientActivity browser = openBrowserWithRecognizer().get();

        say("아이유 노래");
        // The null check covers the moments before the balloon view exists.
        waitUntil(() -> browser.findViewById(R.id.tv_parrot_balloon) != null
                && "제가 한곡 골랐어요".equals(((TextView) browser.findViewById(R.id.tv_parrot_balloon)).getText().toString()));
        say("심심해");
        waitUntil(() -> "심심할땐~~".equals(((TextView) browser.findViewById(R.id.tv_parrot_balloon)).getText().toString()));
        // The video site can't be reached here: the requests fail, and nothing opens.
        for (int i = 0; i < 20; i++)
            waitUntil(() -> true);
        // Still null after the repeated waits, so neither the song request nor the boredom request
        // opened anything.
        assertNull(shadowOf(browser).getNextStartedActivity());

        say("안녕 앵무새");
        // A phrase with no command word is shown in the balloon just as spoken.
        waitUntil(() -> "안녕 앵무새".equals(((TextView) browser.findViewById(R.id.tv_parrot_balloon)).getText().toString()));
    }

    SpeechCommandParser parse(String words) {
        // An empty app list means no run command can match an installed app. handleCommand must
        // run before any getter is read.
        SpeechCommandParser parser = new SpeechCommandParser(words, new ArrayList<InstalledAppsCommand.AppEntry>());
        parser.handleCommand();
        return parser;
    }

    @Test
    public void theParserPicksTheRightParticleAndTimes() {
        // The app and the host share one clock here, as on a device.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - new com.peltazo.blackbox.timing.DateTime().getMilliTime()));
        // The provider holds one unrelated row, so the names spoken below are not found.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        DeviceContacts.add("아무개", "010");

        // The not-found message picks its particle from the name's last syllable: 철수 ends in a
        // vowel and takes 를, 영민 ends in a consonant and takes 을. The 에게 after 영민 is stripped
        // before lookup.
        assertEquals("철수를 찾을 수 없습니다.", parse("철수 전화").getBalloonText());
        assertEquals("영민을 찾을 수 없습니다.", parse("영민에게 전화").getBalloonText());
        // A particle with no name before it asks for the name. A blank keyword before the search
        // word reports no search term. An app name not in the empty list gives Unknown.
        assertEquals("이름도 함께 말해 주세요.", parse("한테 전화").getBalloonText());
        assertEquals("검색어가 없습니다.", parse(" 검색").getBalloonText());
        assertEquals(SpeechCommandParser.CommandType.Unknown, parse("없는앱 실행").getSpeechCommand());

        SpeechCommandParser alarm = parse("내일 7시 알람");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 7);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(SpeechCommandParser.CommandType.WakeUp, alarm.getSpeechCommand());
        // 내일 7시 must be tomorrow at 07:00:00.000 local time. Calendar builds the expected value
        // from the clock advanced above.
        assertEquals(tomorrow.getTimeInMillis(), (long) (Long) alarm.getCommandParams());

        long before = System.currentTimeMillis();
        SpeechCommandParser sleep = parse("30분 뒤 잠자기");
        assertEquals(SpeechCommandParser.CommandType.Sleep, sleep.getSpeechCommand());
        // Sleep parameters are an absolute time: now plus 30 × 60000 = 1,800,000 ms. The 1000 ms
        // tolerance allows for time spent parsing.
        assertEquals(before + 30 * 60000, (long) (Long) sleep.getCommandParams(), 1000);
        assertEquals("30분 후에 잠자기 모드. [미디어볼륨 끄기][절전]", sleep.getBalloonText());
        assertEquals("시간을 말씀해 주세요.", parse("잠자기").getBalloonText());
        // 1시간 30분 adds up to 90 minutes, so the time is now plus 5,400,000 ms.
        assertEquals(before + 90 * 60000, (long) (Long) parse("1시간 30분 뒤 잠자기").getCommandParams(), 1000);

        // Afternoon twelve is noon.
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        // tomorrow keeps its date, now with hour 12, so 오후 12시 maps to 12:00 rather than 24:00.
        assertEquals(tomorrow.getTimeInMillis(), (long) (Long) parse("내일 오후 12시 알람").getCommandParams());
    }
}

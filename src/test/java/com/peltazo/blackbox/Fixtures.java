/*
 * Test helpers shared by the Robolectric tests. They seed the app's SQLite timeline with items and
 * photo rows, and write solid-colour JPEGs into the app's external files directory. They also push
 * simulated GPS fixes and speech results through Robolectric shadows, and poll until work done by
 * the app becomes visible. saveItem opens and closes its own writable connection on each call,
 * while savedItems reads under the TimelineDatabase class lock. waitUntil advances the paused main
 * looper between checks, so posted and delayed callbacks get to run while a test waits.
 */
package com.peltazo.blackbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Data made for the tests: timeline rows, image files, and a wait for the app's worker threads.
 */
public class Fixtures {
    /**
     * Runs the main looper, with the clock moving, until the condition holds (500 tries).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each try idles 50 ms of looper time and sleeps 10 ms of real time, so the loop covers up
        // to 25 s of fake time and at least 5 s of wall time before the final check.
        for (int i = 0; i < 500; i++) {
            // idleFor moves the Robolectric clock forward and runs every main-looper task that
            // falls due in that window, which is how delayed posts and results handed back from
            // worker threads get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call())
                return;
            // idleFor does not wait for threads outside the looper, so the real sleep gives them
            // time to make progress.
            Thread.sleep(10);
        }
        // One last evaluation after the loop means a condition that became true during the final
        // sleep still passes rather than failing with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Every item in timeline.db, newest first, read under the lock the app's writers hold.
     */
    public static java.util.ArrayList<TimelineItem> savedItems() {
        // Holding the class lock keeps this read from interleaving with code that synchronizes on
        // the same object, so a test does not observe a half-written item.
        synchronized (TimelineDatabase.class) {
            SQLiteDatabase db = new TimelineDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase();
            java.util.ArrayList<TimelineItem> items = TimelineDatabase.getTimelineItems(db, null, 0, -1);
            db.close();
            return items;
        }
    }

    /**
     * The device's GPS reports it is here now.
     */
    public static void moveTo(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are set to the present, so
        // anything that checks the fix's age sees it as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to listeners registered with the shadow LocationManager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(location);
        // Running the main looper here delivers any callbacks posted by that hand-off before
        // moveTo returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores one item, then one photo row per path, each dated with the item's time and given the
     * same fixed coordinates; with no paths only the item row is written. It does not take the
     * TimelineDatabase class lock.
     */
    public static TimelineItem saveItem(TimelineItem.ItemType type, long time, String text, String data, String... photoPaths) {
        TimelineItem item = new TimelineItem(type, time, text, data);
        SQLiteDatabase db = new TimelineDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The item is stored before its photos because the photos are added through the item
        // itself.
        TimelineDatabase.addTimelineItem(db, item);
        for (String path : photoPaths) {
            TimelinePhoto photo = new TimelinePhoto();
            photo.imagePath = path;
            photo.dateTaken = time;
            photo.latitude = 37.5;
            photo.longitude = 127.0;
            item.addPhotoToDB(db, photo);
        }
        db.close();
        return item;
    }

    /**
     * A JPEG of one colour, width x height.
     */
    public static String makeImage(String name, int width, int height, int color) throws IOException {
        // A second call with the same name replaces the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // try-with-resources closes the stream before the path is returned, so the file is
        // complete when a caller reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Defaults to a 64 x 48 red image.
     */
    public static String makeImage(String name) throws IOException {
        return makeImage(name, 64, 48, Color.RED);
    }

    /**
     * The device gets a speech recogniser, and the app starts again on it.
     */
    public static void startWithSpeechRecognizer() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.ComponentName recognizer = new android.content.ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registering a service with an intent filter for the RecognitionService interface is what
        // makes the package manager report a recogniser as available.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        // RECORD_AUDIO is granted so that a permission check for recording succeeds.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // onCreate runs again so that application-level setup sees the recogniser that now exists.
        app.onCreate();
    }

    /**
     * The user says the words; the latest recogniser hears them.
     */
    public static void say(String words) {
        android.os.Bundle results = new android.os.Bundle();
        // The words go in as a one-element list under RESULTS_RECOGNITION, the key the recognition
        // listener reads.
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.Collections.singletonList(words)));
        // Only the most recently created recogniser gets the results, so say must come after
        // whatever creates it.
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }
}

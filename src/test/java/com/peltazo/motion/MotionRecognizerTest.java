/*
 * Feeds synthetic accelerometer readings to MotionRecognizer through Robolectric's sensor shadow
 * and records what its listener reports. startRecognizer attaches the recognizer to a fresh
 * activity's view after registering a shadow accelerometer. feed repeats one reading a set number
 * of times and advances the main looper 8 ms after each, so timed work on the main looper runs
 * between samples. The tests check that back taps and side swipes give different motion ids, and
 * that restart leaves the rate of onAccelerated calls unchanged.
 */
package com.peltazo.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MotionRecognizerTest {
    /**
     * motions keeps each captured motion id in the order it was reported, and samples counts
     * onAccelerated calls.
     */
    ArrayList<Integer> motions = new ArrayList<>();
    MotionRecognizer recognizer;
    int samples;

    SensorManager startRecognizer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = new FrameLayout(activity);
        activity.setContentView(view);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // The shadow accelerometer must exist before start and before feed, which looks it up with
        // getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        recognizer = new MotionRecognizer();
        recognizer.setMotionRecognizerListener(new MotionRecognizer.Listener() {
            public void onCaptureMotion(int motionId) { motions.add(motionId); }
            public void onAccelerated(double x, double y, double z) { samples++; }
            public void onUpdateCursorPos(int direction, double x, double y) { }
            public void onControlPadClick(int x, int y) { }
            public void onNeedScrollContentSize(Point point) { }
        });
        recognizer.start(activity, view);
        return sensors;
    }

    void feed(SensorManager sensors, float x, float y, float z, int ticks) {
        for (int i = 0; i < ticks; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
        }
    }

    @Test
    public void aTapOnTheBackAndASideSwipeAreToldApart() {
        SensorManager sensors = startRecognizer();
        // 200 readings of plain gravity along z set a resting baseline and must not be taken as a
        // finger motion.
        feed(sensors, 0, 0, 9.8f, 200);
        assertFalse(motions.contains(MotionRecognizer.MotionIndexFinger) || motions.contains(MotionRecognizer.MotionThumbFinger));

        // A tap on the back jolts the phone along z.
        feed(sensors, 0, 0, 3f, 1);
        // After the dip to 3, a spike to 16 against 9.8 at rest, followed by rest, is expected to
        // end on MotionIndexFinger.
        feed(sensors, 0, 0, 16f, 1);
        feed(sensors, 0, 0, 9.8f, 100);
        assertEquals(Integer.valueOf(MotionRecognizer.MotionIndexFinger), motions.get(motions.size() - 1));

        // A swipe on the side jolts it along x.
        motions.clear();
        feed(sensors, 6f, 0, 9.8f, 1);
        feed(sensors, -6f, 0, 9.8f, 1);
        feed(sensors, 0, 0, 9.8f, 100);
        // The x swing of +6 then -6 must give exactly one motion, a thumb swipe, with no tap
        // reported with it.
        assertEquals("[" + MotionRecognizer.MotionThumbFinger + "]", motions.toString());
    }

    @Test
    public void aRestartWhileRunningTicksAsOftenAsBefore() {
        SensorManager sensors = startRecognizer();
        feed(sensors, 0, 0, 9.8f, 10);
        int before = samples;
        feed(sensors, 0, 0, 9.8f, 10);
        // The count per ten readings is measured rather than assumed, and after restart the same
        // ten readings must give the same count.
        int perTenTicks = samples - before;

        recognizer.restart();
        before = samples;
        feed(sensors, 0, 0, 9.8f, 10);
        assertEquals(perTenTicks, samples - before);
    }
}

/*
 * Robolectric tests of the camera screen: shooting and saving, spoken commands, flash, zoom,
 * camera switching, permission handling, shake detection and filing gallery photos on leave.
 * DeviceCamera replaces Robolectric's camera so that shots arrive later on the main looper as real
 * JPEG bytes, and its static switches make opening or shooting fail; setUp resets them and
 * registers a back camera 0 and a front camera 1. Most tests open the screen with openCamera,
 * which also starts the recording service and gives the preview its surface, then wait on the
 * timeline store through Fixtures.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.savedItems;
import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;
import com.peltazo.blackbox.ui.photo.capture.CameraActivity;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Native graphics give real pixels and JPEG encoding for jpeg and the app's decoding; the Config
 * line swaps DeviceCamera in for every Camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.DeviceCamera.class)
public class CameraTest {
    /**
     * The device's camera: a shot comes back a moment later, on the main looper, as a JPEG of
     * what the sensor saw (Robolectric's camera answers at once with no bytes).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Successful takePicture calls since setUp; the fields are static, so they are shared
         * across every Camera the app opens and must be reset per test.
         */
        static int shots;
        /**
         * When set, takePicture throws before counting.
         */
        static boolean failing;
        /**
         * When set, open throws as when another app holds the camera.
         */
        static boolean heldElsewhere;
        /**
         * Last value passed to startSmoothZoom; 0 means no zoom was asked.
         */
        static int zoom;

        /**
         * A lens that zooms in 30 steps.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            // The two keys are what isZoomSupported and getMaxZoom read, so the app sees a
            // zoomable lens.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            return parameters;
        }

        @Implementation
        protected void startSmoothZoom(int value) {
            // Only records the target; no zoom listener is called.
            zoom = value;
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // Thrown before any Camera exists, the way a refused connection fails on a device.
            if (heldElsewhere)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            // A failing shot leaves shots and the callbacks untouched.
            if (failing)
                throw new RuntimeException("takePicture failed");
            shots++;
            // Red grows by 10 per shot, 10 for the first and 60 for the sixth, so every frame
            // differs.
            final byte[] frame = jpeg(Color.rgb(10 * shots, 120, 200));
            // Posted, not called, so the callback runs only when a test idles the main looper.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(frame, null));
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 faces back and camera 1 front, so a switch moves from id 0 to 1.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Storage, location, camera and microphone are granted up front; the permission test
        // denies storage again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A real media provider, so the app's MediaStore queries and inserts resolve.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The shadow's statics would otherwise carry over from the previous test.
        DeviceCamera.shots = 0;
        DeviceCamera.failing = false;
        DeviceCamera.heldElsewhere = false;
        DeviceCamera.zoom = 0;
    }

    /**
     * The camera screen with its preview surface ready.
     */
    ActivityController<CameraActivity> openCamera() {
        // As from the home: the recording service runs, with its location tracker.
        Robolectric.buildService(BlackboxService.class).create();
        // setup takes the activity through create, start and resume.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        providePreviewSurface(controller.get());
        return controller;
    }

    /**
     * The display gives the camera's preview view its surface; the camera opens 250 ms later.
     */
    static void providePreviewSurface(CameraActivity camera) {
        // The preview is the first child of the camera panel.
        ViewGroup panel = camera.findViewById(R.id.camera_panel);
        SurfaceView preview = (SurfaceView) panel.getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Each registered callback gets a created surface, then a 480 by 800 change, as the
        // display would send.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 800);
        }
        // 300 ms on the main looper covers the 250 ms delay before the camera opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static byte[] jpeg(int color) {
        // A 64 by 48 frame of one color, encoded at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aShotSavedFromTheConfirmPanelIsFiledAtTheCurrentPlace() throws Exception {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity camera = controller.get();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled after opening; the fix is sent before the shot so the photo can carry it.
        Fixtures.moveTo(37.4, 127.1);
        waitUntil(() -> true);

        // The logo button is the shutter.
        camera.findViewById(R.id.logo_button).performClick();
        // Idling delivers the posted JPEG, which fills the confirm panel's preview.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DeviceCamera.shots);
        assertNotNull(((android.widget.ImageView) camera.findViewById(R.id.iv_captured_photo)).getDrawable());
        camera.findViewById(R.id.btn_save).performClick();

        waitUntil(() -> savedItems().size() == 1);
        TimelineItem item = savedItems().get(0);
        assertEquals(TimelineItem.ItemType.SilentPhoto, item.getItemType());
        assertEquals(1, item.getPhotoCount());
        // The photo carries the latitude of the last fix.
        assertEquals(37.4, item.getPhotoItem(0).latitude, 0.0001);
        assertTrue(new java.io.File(item.getPhotoItem(0).imagePath).exists());
    }

    @Test
    public void aSpokenBurstTakesSixAndIsSavedByVoiceAsOneItem() throws Exception {
        // Installs the speech-recognizer fixture before the screen starts listening.
        Fixtures.startWithSpeechRecognizer();
        CameraActivity camera = openCamera().get();
        waitUntil(() -> org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);

        // The spoken burst command; the loop below feeds surfaces until six shots are in.
        Fixtures.say("여러장");
        // Between shots the camera reopens on a new preview surface.
        for (int i = 0; i < 6 && DeviceCamera.shots < 6; i++) {
            // Each idle delivers a pending shot; a new surface is given while shots remain.
            shadowOf(Looper.getMainLooper()).idle();
            if (DeviceCamera.shots < 6)
                providePreviewSurface(camera);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, DeviceCamera.shots);
        // The info line shows the burst count, 6.
        assertEquals(camera.getString(R.string.camera_burst_taken, 6), ((android.widget.TextView) camera.findViewById(R.id.tv_photo_info)).getText().toString());

        Fixtures.say("저장");
        // The spoken save files all six photos in one item.
        waitUntil(() -> savedItems().size() == 1 && savedItems().get(0).getPhotoCount() == 6);
        assertEquals(TimelineItem.ItemType.SilentPhoto, savedItems().get(0).getItemType());
    }

    @Test
    public void theFlashAskedBeforeTheCameraOpensAndAFailedShotBlockNothing() throws Exception {
        Fixtures.startWithSpeechRecognizer();
        Robolectric.buildService(BlackboxService.class).create();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        waitUntil(() -> org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);

        // Asked for by voice before any surface exists, so before the camera has opened.
        Fixtures.say("플래시");
        providePreviewSurface(camera);
        // The first click hits a throwing takePicture; the test goes on only if the app catches
        // it.
        DeviceCamera.failing = true;
        camera.findViewById(R.id.logo_button).performClick();
        DeviceCamera.failing = false;
        camera.findViewById(R.id.logo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the second click counts a shot.
        assertEquals(1, DeviceCamera.shots);
    }

    @Test
    public void twoFingersSpreadOnThePreviewZoomIn() {
        CameraActivity camera = openCamera().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_panel)).getChildAt(0);
        long start = SystemClock.uptimeMillis();
        // One finger down at x 200, then a second at 300, its index shifted into the action.
        touch(preview, start, 0, android.view.MotionEvent.ACTION_DOWN, 200);
        touch(preview, start, 10, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300);
        // Ten moves spread them 40 px more each: after the last they sit at 100 and 600, 500 apart
        // against 100 at the start.
        for (int i = 1; i <= 10; i++)
            touch(preview, start, 10 + 20 * i, android.view.MotionEvent.ACTION_MOVE, 200 - 10 * i, 300 + 30 * i);
        assertTrue(DeviceCamera.zoom > 0);
    }

    /**
     * Fingers on the view, at these x positions on one line.
     */
    static void touch(android.view.View view, long downTime, long after, int action, float... xs) {
        // Pointer ids equal their index, all fingers at y 400, with full pressure and size.
        android.view.MotionEvent.PointerProperties[] fingers = new android.view.MotionEvent.PointerProperties[xs.length];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new android.view.MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 400;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        // eventTime is downTime plus after; meta and button state, device id, edge flags and flags
        // are 0, with x and y precision 1.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, downTime + after, action, xs.length, fingers, at, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void aCameraHeldByAnotherAppLeavesTheScreenOpenWithoutSwitching() {
        DeviceCamera.heldElsewhere = true;
        CameraActivity camera = openCamera().get();
        // A camera that won't open must not close the screen.
        assertFalse(camera.isFinishing());
        // The front/back switch is disabled as well.
        assertFalse(camera.findViewById(R.id.camera_position_button).isEnabled());
    }

    @Test
    public void storageGrantedOnTheFirstLaunchStartsOneMotionRecognizer() {
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        // Storage denied, so the screen asks for it as it starts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();

        // The system dialog covers the screen; granted there, the screen comes back.
        controller.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Zeros are PERMISSION_GRANTED for each requested permission.
        int[] granted = new int[request.requestedPermissions.length];
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        controller.resume();
        // The result and the resume together must start one accelerometer listener, not two.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void cancelFilesNothingAndTheCameraSwitches() throws Exception {
        Fixtures.startWithSpeechRecognizer();
        CameraActivity camera = openCamera().get();
        waitUntil(() -> org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        // The back camera, id 0, opens first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        camera.findViewById(R.id.logo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The spoken cancel closes the confirm panel, which removes btn_save from the view tree.
        Fixtures.say("취소");
        waitUntil(() -> camera.findViewById(R.id.btn_save) == null);
        assertTrue(savedItems().isEmpty());

        assertTrue(camera.findViewById(R.id.camera_position_button).isShown());
        camera.findViewById(R.id.camera_position_button).performClick();
        // The switch closes the camera, so a new surface is needed before id 1 opens.
        providePreviewSurface(camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void shakingTheDeviceChangesTheLogo() throws Exception {
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        CameraActivity camera = openCamera().get();
        android.widget.ImageButton logo = camera.findViewById(R.id.logo_button);

        // Two rests with gravity on z, then two swings: |(8,-6,15)| is about 18.0 and |(-8,6,3)|
        // about 10.4, both far from 9.8.
        float[][] samples = { { 0, 0, 9.8f }, { 0, 0, 9.8f }, { 8, -6, 15 }, { -8, 6, 3 } };
        boolean shook = false;
        for (float[] values : samples) {
            android.hardware.SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                    .setValues(values).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
            // 8 ms apart, about 125 samples a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
            // Checked after each sample, since the logo may settle again before the loop ends.
            shook |= shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.logo_shaking;
        }
        assertTrue(shook);
        // Still again: the logo settles.
        for (int i = 0; i < 200; i++) {
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.8f }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
        }
        // After 200 still samples 8 ms apart, 1.6 s of rest, the logo is back to stable.
        assertEquals(R.drawable.logo_stable, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingTheCameraFilesNewGalleryPhotosInTenMinuteGroups() throws Exception {
        // A day after the clock's start, so no photo is within ten minutes of time 0.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofDays(1));
        java.io.File dcim = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        long start = new com.peltazo.blackbox.timing.DateTime().getMilliTime() + 60000;
        // Gaps of 5, 4 and 16 minutes: 0, 5 and 9 form one ten-minute group, and 25 starts
        // another.
        long[] minutes = { 0, 5, 9, 25 };
        for (int i = 0; i < minutes.length; i++) {
            java.io.File photo = new java.io.File(dcim, "IMG_" + i + ".jpg");
            // A fixture image is moved into the camera folder and dated by lastModified.
            new java.io.File(Fixtures.makeImage("g" + i + ".jpg")).renameTo(photo);
            photo.setLastModified(start + minutes[i] * 60000);
        }
        // The newest item is a SilentPhoto one with no photos: the new ones start their own.
        Fixtures.saveItem(TimelineItem.ItemType.SilentPhoto, start - 120000, "", "");
        ActivityController<CameraActivity> controller = openCamera();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

        // Pausing the camera screen files the new gallery photos.
        controller.pause();
        // Three items: the earlier empty SilentPhoto plus the two new groups.
        waitUntil(() -> savedItems().size() == 3);
        // Newest first: the lone 25-minute photo, then the group of three.
        assertEquals(1, savedItems().get(0).getPhotoCount());
        assertEquals(3, savedItems().get(1).getPhotoCount());
        // The home, built before the pause, shows all three.
        waitUntil(() -> ((android.widget.ListView) home.get().findViewById(R.id.list_timeline)).getCount() == 3);
    }
}

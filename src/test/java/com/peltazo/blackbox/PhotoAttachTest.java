/*
 * Exercises attaching gallery photos to a timeline entry. The tests cover the writer's photo
 * button, PhotoSelectorActivity's grid, selection limit and result, the camera path through the
 * media-scanner callbacks, the storage-permission detour, and thumbnail rotation through
 * ThumbnailLoader and TimelineItemSaver. setUp registers the media provider and grants storage
 * permissions before each test. makeGallery fills DCIM/Camera with JPEGs of different colours and
 * increasing modification times, and records their paths. Selector results reach the writer only
 * when a test hands them over with receiveResult and the intent the writer started. Saves are
 * checked by reading the database back through Fixtures.savedItems.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.peltazo.blackbox.ui.photo.selector.PhotoItem;
import com.peltazo.blackbox.ui.photo.selector.PhotoSelectorActivity;
import com.peltazo.blackbox.ui.photo.selector.PhotoSelectorView;
import com.peltazo.blackbox.ui.timeline.WriteTimelineActivity;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Photos from the gallery, which the media provider stand-in serves from the files on external
 * storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAttachTest {
    /**
     * Paths in creation order, oldest first. The grid shows newest first, so cell 0 is the last
     * entry here.
     */
    ArrayList<String> gallery = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registering MediaProvider under MediaStore.AUTHORITY routes every content-resolver query
        // on MediaStore uris to it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Granted by default; the permission test denies them again before opening the writer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void makeGallery(int count) throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // mkdirs creates any missing parent directories and does nothing if the directory already
        // exists.
        dcim.mkdirs();
        for (int i = 0; i < count; i++) {
            File file = new File(dcim, "IMG_" + i + ".jpg");
            // Each image is written as g.jpg in the app's files directory and then moved into
            // DCIM, so the temporary name is reused on every pass.
            new File(Fixtures.makeImage("g.jpg", 80, 60, Color.rgb(20 * i, 100, 200))).renameTo(file);
            // Modification times rise one minute per file, which makes IMG_(count-1) the newest
            // and puts it in cell 0.
            file.setLastModified(1514764800000L + i * 60000L);
            gallery.add(file.getAbsolutePath());
        }
        // Robolectric's native image decoder sets itself up on first use, which must be on the
        // main thread: a first use from several loader threads at once aborts the host.
        android.database.Cursor first = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, null, null, null);
        // makeGallery needs count of at least 1: with no rows, moveToFirst fails and getLong has
        // no row to read.
        first.moveToFirst();
        MediaStore.Images.Thumbnails.getThumbnail(RuntimeEnvironment.getApplication().getContentResolver(), first.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND, null);
        first.close();
    }

    /**
     * Kept as a field so a test can recreate the writer and get the rebuilt instance.
     */
    org.robolectric.android.controller.ActivityController<WriteTimelineActivity> writerController;

    WriteTimelineActivity openWriter() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        // The writer reads the item type as an int, so the enum's ordinal is passed.
        intent.putExtra("type", TimelineItem.ItemType.Photo.ordinal());
        writerController = Robolectric.buildActivity(WriteTimelineActivity.class, intent).setup();
        return writerController.get();
    }

    /**
     * The writer's photo button opens the selector; returns it, open, with its grid loaded.
     */
    PhotoSelectorActivity openSelector(WriteTimelineActivity writer, ShadowActivity.IntentForResult[] request) throws Exception {
        writer.findViewById(R.id.btn_photo).performClick();
        // This takes the writer's pending for-result start, which then has to target the selector.
        request[0] = shadowOf(writer).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), request[0].intent.getComponent().getClassName());
        // The selector is built from the writer's own intent, so it receives whatever extras the
        // writer set.
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, request[0].intent).setup().get();
        GridView grid = (GridView) ((PhotoSelectorView) selector.findViewById(R.id.photo_selector)).getChildAt(0);
        // Cells are filled asynchronously, so the wait needs both an adapter and at least one
        // child.
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return selector;
    }

    void tapCell(PhotoSelectorActivity selector, int position) {
        GridView grid = (GridView) ((PhotoSelectorView) selector.findViewById(R.id.photo_selector)).getChildAt(0);
        // getView with no view to reuse builds a fresh cell bound to that position. Clicking its
        // btn_image changes the grid's selection state, which lives outside the view, as the later
        // isSelected check on a rebuilt cell shows.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn_image).performClick();
    }

    @Test
    public void twoOfFivePickedOneDeletedAndTheOtherSaved() throws Exception {
        makeGallery(5);
        WriteTimelineActivity writer = openWriter();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PhotoSelectorActivity selector = openSelector(writer, request);

        // Newest first: the last file made is the first cell.
        tapCell(selector, 0);
        tapCell(selector, 1);
        // The OK label counts picks against the limit of 30 that applies to an empty writer.
        assertEquals(selector.getString(R.string.common_button_use) + " (2/30)", ((TextView) selector.findViewById(R.id.btn_ok)).getText().toString());
        selector.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // receiveResult delivers the selector's result to the writer as the platform would, keyed
        // by the writer's original request.
        shadowOf(writer).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        LinearLayout strip = writer.findViewById(R.id.layer_photo);
        waitUntil(() -> strip.getChildCount() == 2);
        assertNotNull(((ImageView) strip.getChildAt(0).findViewById(R.id.iv_photo)).getDrawable());

        // Cell 0 was gallery[4], the newest, and cell 1 was gallery[3]. Deleting the first strip
        // entry leaves gallery[3], which the final assertion expects.
        strip.getChildAt(0).findViewById(R.id.btn_delete_photo).performClick();
        assertEquals(1, strip.getChildCount());

        // Turning the device rebuilds the screen with the photo still attached.
        writer = writerController.recreate().get();
        // writer now points at the rebuilt activity, so the text and publish click below go to it.
        LinearLayout rebuilt = writer.findViewById(R.id.layer_photo);
        waitUntil(() -> rebuilt.getChildCount() == 1);
        ((EditText) writer.findViewById(R.id.editbox)).setText("두 번째 사진");
        writer.findViewById(R.id.publish).performClick();
        // Publishing saves in the background and then finishes the writer, so the test waits for
        // isFinishing.
        waitUntil(writer::isFinishing);

        // With a single saved item, index 0 of the newest-first list is that item.
        TimelineItem saved = Fixtures.savedItems().get(0);
        assertEquals(1, saved.getPhotoCount());
        assertEquals(gallery.get(3), saved.getPhotoItem(0).imagePath);
    }

    @Test
    public void theSelectorStopsAtTheRemainingCountAndCancelReturnsNothing() throws Exception {
        makeGallery(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSelectorActivity.class);
        // A cap of 2 picks.
        intent.putExtra("maxCount", 2);
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
        PhotoSelectorView view = selector.findViewById(R.id.photo_selector);
        GridView grid = (GridView) view.getChildAt(0);
        waitUntil(() -> grid.getChildCount() == 3);
        tapCell(selector, 0);
        tapCell(selector, 1);
        // The third tap goes past the cap and is ignored.
        tapCell(selector, 2);
        assertEquals(2, view.getSelCount());
        // A freshly built cell at position 2 still reads as unselected, which confirms the refused
        // pick left no state behind.
        assertFalse(grid.getAdapter().getView(2, null, grid).findViewById(R.id.btn_image).isSelected());

        selector.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }

    @Test
    public void aFullWriterShowsTheLimitInsteadOfTheSelector() throws Exception {
        // Exactly 30 files, one per pick allowed, so the writer ends up full.
        makeGallery(30);
        WriteTimelineActivity writer = openWriter();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PhotoSelectorActivity selector = openSelector(writer, request);
        for (int i = 0; i < 30; i++)
            tapCell(selector, i);
        selector.findViewById(R.id.btn_ok).performClick();
        shadowOf(writer).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        LinearLayout strip = writer.findViewById(R.id.layer_photo);
        // All 30 thumbnails must appear before the photo button is tried again.
        waitUntil(() -> strip.getChildCount() == 30);

        writer.findViewById(R.id.btn_photo).performClick();
        // At the limit the photo button starts no selector; the writer shows the limit message in
        // text_message instead.
        assertNull(shadowOf(writer).getNextStartedActivityForResult());
        assertEquals("첨부할 수 있는 사진의 최대 개수는 30개 입니다.", ((TextView) writer.findViewById(R.id.text_message)).getText().toString());
    }

    @Test
    public void theCameraButtonsNewPhotoComesBackAlone() throws Exception {
        makeGallery(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSelectorActivity.class);
        // A cap of 5 is allowed, but the camera path returns only the new shot.
        intent.putExtra("maxCount", 5);
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
        GridView grid = (GridView) ((PhotoSelectorView) selector.findViewById(R.id.photo_selector)).getChildAt(0);
        waitUntil(() -> grid.getChildCount() == 2);

        selector.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(selector).getNextStartedActivityForResult();
        // The selector asks a camera app for a picture, passing an output uri in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes the photo where it was asked to.
        android.net.Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = selector.getContentResolver().openOutputStream(output)) {
            // Copying a freshly made JPEG through the content resolver fills that uri with an
            // image that decodes.
            out.write(java.nio.file.Files.readAllBytes(new File(Fixtures.makeImage("shot.jpg")).toPath()));
        }
        // A null data intent with RESULT_OK matches a camera that wrote straight to EXTRA_OUTPUT.
        shadowOf(selector).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The device's media scanner connects, files the new photo, then reports its uri.
        selector.onMediaScannerConnected();
        // The provider must hold exactly one image under Blackbox/temp, the new shot.
        android.database.Cursor row = selector.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, MediaStore.Images.Media.DATA + " LIKE ?",
                new String[] { "%/Blackbox/temp/%" }, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        long id = row.getLong(0);
        String path = row.getString(1);
        row.close();
        // The row's id is appended to the images uri, forming the uri reported together with the
        // file path.
        selector.onScanCompleted(path, android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        waitUntil(selector::isFinishing);

        // The selector returns its picks as a PhotoItem array under "PSA_Result"; here it holds
        // only the shot.
        PhotoItem[] result = (PhotoItem[]) shadowOf(selector).getResultIntent().getParcelableArrayExtra("PSA_Result");
        assertEquals(1, result.length);
        assertEquals(path, result[0].imagePath);
    }

    @Test
    public void afterTheStoragePermissionThePickGoesOnWithTheWritersRequestCode() throws Exception {
        // This undoes the grant from setUp, so the photo button has to ask for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WriteTimelineActivity writer = openWriter();
        writer.findViewById(R.id.btn_photo).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(writer).getLastRequestedPermission();
        // The permission request appears as an activity started for a result. Taking it here means
        // the next for-result start checked below is the selector.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(writer).getNextStartedActivityForResult().intent.getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and PERMISSION_GRANTED is 0, so every requested permission is
        // reported as granted.
        writer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        ShadowActivity.IntentForResult pick = shadowOf(writer).getNextStartedActivityForResult();
        assertEquals(PhotoSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The pick that resumes after the grant must carry request code 700, the code the test
        // expects from the writer.
        assertEquals(700, pick.requestCode);
    }

    @Test
    public void withoutACountTheSelectorMarksOnlyTheLastPick() throws Exception {
        makeGallery(3);
        // No maxCount extra is given, so the selector runs in its no-count mode.
        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class).setup().get();
        GridView grid = (GridView) ((PhotoSelectorView) selector.findViewById(R.id.photo_selector)).getChildAt(0);
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 3);

        // These clicks use the grid's real children rather than getView, so the isSelected checks
        // below read the views on screen.
        grid.getChildAt(0).findViewById(R.id.btn_image).performClick();
        grid.getChildAt(1).findViewById(R.id.btn_image).performClick();
        // Idling lets the grid refresh its visible cells after the second pick.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without a count, the second pick clears the first, so only cell 1 stays selected.
        assertFalse(grid.getChildAt(0).findViewById(R.id.btn_image).isSelected());
        assertTrue(grid.getChildAt(1).findViewById(R.id.btn_image).isSelected());
    }

    @Test
    public void thumbnailsAreTurnedUprightByTheirOrientation() throws Exception {
        makeGallery(1);
        // getProjection supplies the columns that the PhotoItem cursor constructor reads.
        android.database.Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PhotoItem.getProjection(), null, null, null);
        row.moveToFirst();
        PhotoItem photo = new PhotoItem(row);
        row.close();

        android.graphics.Bitmap upright = com.peltazo.blackbox.ui.photo.selector.ThumbnailLoader.loadThumbnail(photo);
        // The 80 x 60 source comes back at its own size, so no scaling happens at this size.
        assertEquals(80, upright.getWidth());
        assertEquals(60, upright.getHeight());
        // A quarter turn swaps the sides, so the 80 x 60 image becomes 60 x 80.
        photo.orientation = 90;
        android.graphics.Bitmap turned = com.peltazo.blackbox.ui.photo.selector.ThumbnailLoader.loadThumbnail(photo);
        assertEquals(60, turned.getWidth());
        assertEquals(80, turned.getHeight());

        // Saved with an entry, the photo keeps its turn.
        TimelineItem item = new TimelineItem(TimelineItem.ItemType.Photo, 1514764800000L, "", null);
        item.addAlbumItem(photo);
        com.peltazo.blackbox.ui.timeline.task.TimelineItemSaver saver = new com.peltazo.blackbox.ui.timeline.task.TimelineItemSaver(RuntimeEnvironment.getApplication(), item);
        // execute() saves off the main thread, so the test polls until the item is readable.
        saver.execute();
        waitUntil(() -> Fixtures.savedItems().size() == 1);
        // The orientation set before saving, 90, is read back from the stored photo row.
        assertEquals(90, Fixtures.savedItems().get(0).getPhotoItem(0).orientation);
    }
}

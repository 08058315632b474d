/*
 * Drives WriteTimelineActivity under Robolectric through each kind of entry, from the home
 * screen's choice list through to publishing. The helpers open a writer from an intent that
 * carries either a "type" ordinal for a new entry or an "item" for an edit. publish clicks the
 * publish button, waits for the activity to finish with RESULT_OK and reads back the first saved
 * item through Fixtures. Edit tests first store an item with Fixtures.saveItem, reload it from
 * TimelineDatabase and pass it in the intent. Link tests either stand up a local HTTP server or
 * point at a loopback port with nothing listening.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.peltazo.blackbox.ui.timeline.WriteTimelineActivity;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Native graphics mode lets views and bitmaps, such as the link preview image, be drawn for real
 * rather than stubbed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteTest {

    WriteTimelineActivity openWriter(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned writer already has its views built from the intent.
        return Robolectric.buildActivity(WriteTimelineActivity.class, intent).setup().get();
    }

    WriteTimelineActivity openWriter(TimelineItem.ItemType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        // The type travels as the enum ordinal in an int extra, so this helper and the home
        // screen's request must agree on ItemType's order.
        intent.putExtra("type", type.ordinal());
        return openWriter(intent);
    }

    EditText editBox(Activity writer) {
        return writer.findViewById(R.id.editbox);
    }

    TimelineItem publish(final WriteTimelineActivity writer) throws Exception {
        // Publishing ends with the writer finishing itself, so the wait on isFinishing is what
        // makes the save observable. The result code must be RESULT_OK, and every caller treats
        // the first item from Fixtures.savedItems() as the one just written.
        writer.findViewById(R.id.publish).performClick();
        waitUntil(writer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        return Fixtures.savedItems().get(0);
    }

    @Test
    public void aMemoChosenOnTheHomeIsPublishedAndListed() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_write).performClick();
        ListView choices = home.findViewById(R.id.custom_listview);
        // The choice list holds one row per entry of the timeline_write_types array, and position
        // 1 is expected to request a Memo.
        assertEquals(home.getResources().getStringArray(R.array.timeline_write_types).length, choices.getCount());
        choices.performItemClick(null, 1, 1);

        // The home starts the writer for a result, and Robolectric does not launch it, so the test
        // opens the recorded intent itself.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TimelineItem.ItemType.Memo.ordinal(), request.getIntExtra("type", -1));
        WriteTimelineActivity writer = openWriter(request);
        assertEquals("새 글 - 메모", ((TextView) writer.findViewById(R.id.title_label)).getText().toString());
        // Publish stays disabled while the text box is empty and turns on once any text is set.
        assertFalse(writer.findViewById(R.id.publish).isEnabled());

        editBox(writer).setText("점심은 국수");
        assertTrue(writer.findViewById(R.id.publish).isEnabled());
        TimelineItem saved = publish(writer);
        assertEquals(TimelineItem.ItemType.Memo, saved.getItemType());
        assertEquals("점심은 국수", saved.getContentsText());

        // The home list is polled rather than read at once, since the test makes no assumption
        // about when the new entry reaches it.
        waitUntil(() -> ((ListView) home.findViewById(R.id.list_timeline)).getCount() == 1);
        assertEquals("점심은 국수", ((TimelineItem) ((ListView) home.findViewById(R.id.list_timeline)).getItemAtPosition(0)).getContentsText());
    }

    @Test
    public void aScheduleKeepsTheChosenDateAndTime() throws Exception {
        WriteTimelineActivity writer = openWriter(TimelineItem.ItemType.Schedule);
        writer.findViewById(R.id.date_button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so month 0 is shown as 1월 on the label and stored as
        // 01.
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's callback update the labels before the next
        // dialog is opened.
        shadowOf(Looper.getMainLooper()).idle();
        writer.findViewById(R.id.time_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(15, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1월 15일", ((TextView) writer.findViewById(R.id.date_label)).getText().toString());
        // Hour 15 on the 24-hour clock shows as PM 3, with the minutes padded to two digits.
        assertEquals("PM 3시 05분", ((TextView) writer.findViewById(R.id.time_label)).getText().toString());
        editBox(writer).setText("치과");
        TimelineItem saved = publish(writer);
        // Content data packs the pick as fixed-width digits: four for the year, then two each for
        // month, day, hour and minute, then a trailing 00.
        assertEquals("20270115150500", saved.getContentData());
        assertEquals("치과", saved.getContentsText());
    }

    @Test
    public void aHereEntryKeepsThePickedPlace() throws Exception {
        // Location permission and an enabled GPS provider are set up before the writer is created,
        // unlike the next test, which opens a Here writer with neither.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        WriteTimelineActivity writer = openWriter(TimelineItem.ItemType.Here);

        // A new Here entry opens the place picker at once.
        ShadowActivity.IntentForResult picker = shadowOf(writer).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());
        // The reply mimics the place picker's answer: a name and a LatLng under PlacePicker's
        // extras, delivered as RESULT_OK to the request the writer made.
        Intent place = new Intent();
        place.putExtra(PlacePicker.EXTRA_PLACE_NAME, "판교역");
        place.putExtra(PlacePicker.EXTRA_PLACE_LATLNG, new LatLng(37.3947, 127.1112));
        shadowOf(writer).receiveResult(picker.intent, Activity.RESULT_OK, place);

        assertEquals("판교역", editBox(writer).getText().toString());
        assertEquals("판교역", ((TextView) writer.findViewById(R.id.tv_location)).getText().toString());
        // Where the device is, told afterwards, does not replace the picked place.
        Fixtures.moveTo(37.5, 127.0);
        TimelineItem saved = publish(writer);
        assertEquals(TimelineItem.ItemType.Here, saved.getItemType());
        // Here content data joins latitude, longitude and place name with "|", in that order.
        assertEquals("37.3947|127.1112|판교역", saved.getContentData());
    }

    @Test
    public void aHereEntryPublishedBeforeAnyPlaceOpensAgainForEditing() throws Exception {
        // No permission or provider is set up here and no place is returned, so the entry carries
        // only its typed text, and that text must come back when the saved item is reopened.
        WriteTimelineActivity writer = openWriter(TimelineItem.ItemType.Here);
        editBox(writer).setText("어딘가");
        TimelineItem saved = publish(writer);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        intent.putExtra("item", TimelineDatabase.getTimelineItem(RuntimeEnvironment.getApplication(), saved.getItemId()));
        assertEquals("어딘가", editBox(openWriter(intent)).getText().toString());
    }

    @Test
    public void aWriterClosedWhileItsEntryIsSavedStaysClosedQuietly() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        intent.putExtra("type", TimelineItem.ItemType.Memo.ordinal());
        org.robolectric.android.controller.ActivityController<WriteTimelineActivity> controller = Robolectric.buildActivity(WriteTimelineActivity.class, intent).setup();
        editBox(controller.get()).setText("닫힘");
        controller.get().findViewById(R.id.publish).performClick();
        // The activity is paused, stopped and destroyed right after the publish click, before any
        // wait, yet the save must still reach the database.
        controller.pause().stop().destroy();

        waitUntil(() -> Fixtures.savedItems().size() == 1);
        // The sleep and the looper idle give any late callback a chance to run against the
        // destroyed activity, so an exception raised there fails the test.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("닫힘", Fixtures.savedItems().get(0).getContentsText());
    }

    @Test
    public void anInformationLinkShowsThePagesPreview() throws Exception {
        // Port 0 asks the system for a free port, and the page's og:image URL is built from that
        // same port, so this server also serves the preview image.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The image file from Fixtures.makeImage is read into bytes once and served whole for
        // every request to /og.jpg.
        byte[] image = java.nio.file.Files.readAllBytes(new java.io.File(Fixtures.makeImage("og.jpg", 640, 320, 0xff2196f3)).toPath());
        server.createContext("/page", exchange -> {
            byte[] body = ("<html><head><title>t</title>"
                    + "<meta property=\"og:title\" content=\"오늘의 날씨\">"
                    + "<meta property=\"og:description\" content=\"맑고 따뜻함\">"
                    + "<meta property=\"og:image\" content=\"http://127.0.0.1:" + server.getAddress().getPort() + "/og.jpg\">"
                    + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/og.jpg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(image); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            WriteTimelineActivity writer = openWriter(TimelineItem.ItemType.Information);
            editBox(writer).setText(url);
            // Setting a URL is expected to clear the text box at once, and the address moves into
            // a link preview instead.
            assertEquals("", editBox(writer).getText().toString());

            // The preview fills in from the page's og:title, og:description and og:image tags and
            // shows the host as its domain. The title is polled because it only appears after the
            // page has been fetched.
            waitUntil(() -> "오늘의 날씨".equals(((TextView) writer.findViewById(R.id.tv_title)).getText().toString()));
            assertEquals("맑고 따뜻함", ((TextView) writer.findViewById(R.id.tv_desc)).getText().toString());
            assertEquals("127.0.0.1", ((TextView) writer.findViewById(R.id.tv_domain)).getText().toString());
            assertEquals(View.VISIBLE, writer.findViewById(R.id.layer_large_image).getVisibility());

            // The entry can be published with an empty text box because it holds a link, and its
            // content data is the bare URL.
            assertTrue(writer.findViewById(R.id.publish).isEnabled());
            assertEquals(url, publish(writer).getContentData());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anEditedItemKeepsItsIdAndGetsNewTextAndPhotos() throws Exception {
        String oldPhoto = Fixtures.makeImage("old.jpg");
        TimelineItem item = Fixtures.saveItem(TimelineItem.ItemType.Memo, 1514764800000L, "처음", null, oldPhoto);
        // The photo's row id is read before the edit, so the test can show that saving writes the
        // photo as a new row while it keeps the same file path.
        long oldPhotoRow = TimelineDatabase.getTimelineItem(RuntimeEnvironment.getApplication(), item.getItemId()).getPhotoItem(0).itemId;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        intent.putExtra("item", TimelineDatabase.getTimelineItem(RuntimeEnvironment.getApplication(), item.getItemId()));
        WriteTimelineActivity writer = openWriter(intent);
        assertEquals("처음", editBox(writer).getText().toString());
        LinearLayout strip = writer.findViewById(R.id.layer_photo);
        // The photo strip is polled, since the test doesn't expect the thumbnail to be there as
        // soon as setup returns.
        waitUntil(() -> strip.getChildCount() == 1);

        editBox(writer).setText("고침");
        TimelineItem saved = publish(writer);
        assertEquals(item.getItemId(), saved.getItemId());
        assertEquals("고침", saved.getContentsText());
        assertEquals(1, saved.getPhotoCount());
        assertEquals(oldPhoto, saved.getPhotoItem(0).imagePath);
        assertNotEquals(oldPhotoRow, saved.getPhotoItem(0).itemId);
        // The result intent marks the save as an update, so the caller can tell an edit from a new
        // entry.
        assertTrue(shadowOf(writer).getResultIntent().getBooleanExtra("isUpdate", false));
    }

    @Test
    public void toolbarPutsPasteHashtagAndEmoticonAtTheCursor() {
        WriteTimelineActivity writer = openWriter(TimelineItem.ItemType.Thinking);
        EditText edit = editBox(writer);
        ClipboardManager clipboard = (ClipboardManager) writer.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "붙인글"));
        edit.setText("ab");
        // With "ab" and the cursor at 1, each insertion goes in at the cursor and leaves the
        // cursor after it. The paste gives a붙인글b, the hashtag button then adds "#", and the first
        // emoticon adds its own text, all before b.
        edit.setSelection(1);

        writer.findViewById(R.id.btn_paste).performClick();
        writer.findViewById(R.id.btn_hashtag).performClick();
        LinearLayout emoticons = writer.findViewById(R.id.layer_emoticon);
        TextView first = (TextView) emoticons.getChildAt(0);
        first.performClick();

        assertEquals("a붙인글#" + first.getText() + "b", edit.getText().toString());
    }

    @Test
    public void anEditedInformationKeepsEachOfItsLinks() throws Exception {
        // One saved with no links opens with none.
        TimelineItem none = Fixtures.saveItem(TimelineItem.ItemType.Information, 1514764700000L, "링크 없음", "");
        Intent noLinks = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        noLinks.putExtra("item", TimelineDatabase.getTimelineItem(RuntimeEnvironment.getApplication(), none.getItemId()));
        // An empty content string gives no rows in layer_web_link.
        assertEquals(0, ((LinearLayout) openWriter(noLinks).findViewById(R.id.layer_web_link)).getChildCount());

        // Links are stored as one string joined by "|". Port 1 on the loopback address stands for
        // a host with nothing listening, so neither preview can be fetched.
        String links = "http://127.0.0.1:1/a|http://127.0.0.1:1/b";
        TimelineItem item = Fixtures.saveItem(TimelineItem.ItemType.Information, 1514764800000L, "두 링크", links);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteTimelineActivity.class);
        intent.putExtra("item", TimelineDatabase.getTimelineItem(RuntimeEnvironment.getApplication(), item.getItemId()));
        WriteTimelineActivity writer = openWriter(intent);

        LinearLayout linkLayer = writer.findViewById(R.id.layer_web_link);
        // Each stored link gets its own row, in stored order.
        assertEquals(2, linkLayer.getChildCount());
        // A page that can't be reached shows its address.
        waitUntil(() -> "http://127.0.0.1:1/b".equals(((TextView) linkLayer.getChildAt(1).findViewById(R.id.tv_desc)).getText().toString()));
        // Publishing without changes writes back the same joined string.
        assertEquals(links, publish(writer).getContentData());
    }
}

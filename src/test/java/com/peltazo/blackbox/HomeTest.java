/*
 * Drives MainActivity, the timeline home screen, under Robolectric with native graphics so that
 * saved JPEGs really decode. Each test seeds the timeline database through Fixtures, opens the
 * home, and waits for its pageLoader field to clear before inspecting the timeline ListView. The
 * tests cover the empty state, newest-first order and card contents, paging at the end of the
 * list, reloads after an item is added, which cards open the writer, and the camera and search
 * buttons. Items are stamped from START a day or a minute apart, so the expected order follows
 * from those offsets.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.saveItem;
import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltazo.blackbox.cache.BlackBoxUtils;
import com.peltazo.blackbox.ui.controls.UrlImageView;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.task.TimelinePageLoader;
import com.peltazo.blackbox.ui.timeline.view.ImageAlbumView;
import com.qualavik.appframework.command.CommandDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * A fixed base timestamp in milliseconds, so item order never depends on the real clock.
     */
    static final long START = 1514764800000L;

    /**
     * setup() takes the activity through create, start and resume. The tests treat a null
     * pageLoader as meaning the first page has loaded and been given to the list.
     */
    MainActivity openHome() throws Exception {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> home.pageLoader == null);
        return home;
    }

    ListView list(MainActivity home) {
        return home.findViewById(R.id.list_timeline);
    }

    @Test
    public void emptyHomeSaysSo() throws Exception {
        MainActivity home = openHome();
        assertEquals(0, list(home).getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_empty).getVisibility());
        // getInstance must return the activity that is live right now.
        assertSame(home, MainActivity.getInstance());
    }

    @Test
    public void savedItemsShowNewestFirstWithTheirPhotos() throws Exception {
        String photo1 = Fixtures.makeImage("p1.jpg");
        String photo2 = Fixtures.makeImage("p2.jpg");
        // The Place item is stamped at START and the Memo a day later, so the Memo is newer and
        // takes position 0.
        saveItem(TimelineItem.ItemType.Place, START, "", "37.5|127.0");
        saveItem(TimelineItem.ItemType.Memo, START + DAY, "two photos", null, photo1, photo2);

        MainActivity home = openHome();
        ListView list = list(home);
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, home.findViewById(R.id.tv_empty).getVisibility());

        View memoCard = list.getAdapter().getView(0, null, list);
        // The card's type button carries its TimelineItem as a view tag, which is how the test
        // gets back the bound item.
        TimelineItem memo = (TimelineItem) memoCard.findViewById(R.id.layer_btn_type).getTag();
        assertEquals(TimelineItem.ItemType.Memo, memo.getItemType());
        assertEquals("two photos", ((TextView) memoCard.findViewById(R.id.tv_content)).getText().toString());
        ImageAlbumView album = memoCard.findViewById(R.id.album_view);
        // The album holds one child view per attached photo, two here.
        assertEquals(2, album.getChildCount());

        View placeCard = list.getAdapter().getView(1, null, list);
        assertEquals(home.getString(R.string.blackbox_place), ((TextView) placeCard.findViewById(R.id.tv_type)).getText().toString());
        // The Place item has no photos, so its card hides the album entirely.
        assertEquals(View.GONE, placeCard.findViewById(R.id.album_view).getVisibility());

        // The photos load through ImageCache once the card is on screen.
        waitUntil(() -> list.getChildCount() > 0);
        // Child 0 of the list is the Memo card, and the first child of its album is the
        // UrlImageView for the first photo.
        final UrlImageView shown = (UrlImageView) ((ImageAlbumView) list.getChildAt(0).findViewById(R.id.album_view)).getChildAt(0);
        // The drawable becomes a BitmapDrawable only once the asynchronous load has finished, so
        // the test polls for it.
        waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void theNextPageLoadsAtTheListsEnd() throws Exception {
        // One full page plus 5 more, a minute apart: the first load shows PAGE_SIZE items and the
        // next page holds the 5 oldest.
        int count = TimelinePageLoader.PAGE_SIZE + 5;
        for (int i = 0; i < count; i++)
            saveItem(TimelineItem.ItemType.Memo, START + i * 60000L, "memo " + i, null);

        MainActivity home = openHome();
        ListView list = list(home);
        assertEquals(TimelinePageLoader.PAGE_SIZE, list.getCount());
        // Newest first, so position 0 holds the last memo created, "memo " + (count - 1).
        assertEquals("memo " + (count - 1), ((TimelineItem) list.getItemAtPosition(0)).getContentsText());

        // Scrolling to the last row is what triggers loading of the next page.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getCount() == count);
        // After the second page is appended, the oldest memo, "memo 0", sits at the last position.
        assertEquals("memo 0", ((TimelineItem) list.getItemAtPosition(count - 1)).getContentsText());
    }

    @Test
    public void addedItemsReloadTheList() throws Exception {
        MainActivity home = openHome();
        saveItem(TimelineItem.ItemType.Memo, START, "new", null);
        // The first reload comes from the framework event for an added item; the second calls
        // handleBlackBoxAdd directly. Both must refresh the list from the database.
        CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_TIMELINE_ADDED, null);
        waitUntil(() -> list(home).getCount() == 1);

        saveItem(TimelineItem.ItemType.Sleep, START + DAY, "", "0|0");
        home.handleBlackBoxAdd();
        waitUntil(() -> list(home).getCount() == 2);
    }

    @Test
    public void aRecordedCardOpensNothingAndAWrittenCardOpensItsWriter() throws Exception {
        saveItem(TimelineItem.ItemType.Place, START, "", "37.5|127.0");
        saveItem(TimelineItem.ItemType.SilentPhoto, START + DAY, "", null, Fixtures.makeImage("s.jpg"));
        saveItem(TimelineItem.ItemType.Memo, START + 2 * DAY, "memo", null);
        MainActivity home = openHome();
        ListView list = list(home);
        // Newest first, so position 0 is the Memo, 1 is the SilentPhoto and 2 is the Place. The
        // recorded cards at positions 2 and 1 are clicked first.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 1, 0);
        // A null here means neither recorded card started an activity for a result.
        assertNull(org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult());

        list.performItemClick(null, 0, 0);
        // Clicking the Memo starts the writer for a result, with the item as the "item" parcelable
        // extra.
        android.content.Intent edit = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("memo", ((TimelineItem) edit.getParcelableExtra("item")).getContentsText());
        // Building the writer from that same intent checks that it opens in memo mode and shows
        // the title asserted below.
        com.peltazo.blackbox.ui.timeline.WriteTimelineActivity writer =
                Robolectric.buildActivity(com.peltazo.blackbox.ui.timeline.WriteTimelineActivity.class, edit).setup().get();
        assertEquals("새 글 - 메모", ((TextView) writer.findViewById(R.id.title_label)).getText().toString());
    }

    @Test
    public void theHomesButtonsOpenTheCameraAndTheBrowser() throws Exception {
        MainActivity home = openHome();
        // Started activities are queued and getNextStartedActivity takes them in order, so the
        // camera check has to come before the browser check.
        home.findViewById(R.id.btn_camera).performClick();
        assertEquals(com.peltazo.blackbox.ui.photo.capture.CameraActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_search).performClick();
        assertEquals(com.peltazo.blackbox.ui.browser.WebClientActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

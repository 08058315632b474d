/*
 * Runs the photo viewer dialog under Robolectric. A tap on a home timeline photo opens a pager at
 * that photo. Each page shows a place name from a shadowed geocoder. A place with coordinates
 * starts a geo: view intent. Pausing and resuming the home closes the dialog. The first test seeds
 * a Korean address into DeviceGeocoder's static list, checks the full address on a new Here entry,
 * saves a three-photo memo with one photo's coordinates zeroed, and walks the home list into the
 * viewer. The second test opens the viewer directly with one photo that was never saved and closes
 * it with Back.
 */
package com.peltazo.blackbox;

import static com.peltazo.blackbox.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peltazo.blackbox.ui.controls.UrlImageView;
import com.peltazo.blackbox.ui.controls.UrlPhotoImageView;
import com.peltazo.blackbox.ui.timeline.data.TimelineDatabase;
import com.peltazo.blackbox.ui.timeline.data.TimelineItem;
import com.peltazo.blackbox.ui.timeline.data.TimelinePhoto;
import com.peltazo.blackbox.ui.timeline.view.ImageAlbumView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

/**
 * Native graphics mode gives real bitmap decoding and drawing, which the waits on BitmapDrawable
 * and the photo zoom below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
    /**
     * The device's geocoder, which answers every Geocoder the app makes with the run's addresses
     * (Robolectric's answers only the instance a test holds).
     */
    @Implements(android.location.Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the test can fill it before the app creates any Geocoder; it stays null until
         * a test sets it.
         */
        static java.util.List<Address> addresses;

        @Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored, so every lookup gets the same list.
            return addresses;
        }
    }

    /**
     * The ko-rKR qualifier runs the app with Korean resources, matching the Korean address and the
     * resource strings compared below.
     */
    @Test
    @Config(qualifiers = "ko-rKR", shadows = DeviceGeocoder.class)
    public void aPhotoOnTheHomeOpensTheViewerAtItWithItsPlace() throws Exception {
        Address address = new Address(Locale.KOREA);
        address.setAdminArea("경기도");
        address.setLocality("성남시");
        address.setThoroughfare("판교역로");
        address.setAddressLine(0, "대한민국 경기도 성남시 분당구 판교역로 1");
        DeviceGeocoder.addresses = Collections.singletonList(address);

        // A new Here entry, on the spot, shows the full address first.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The write screen needs both the fine location permission and an enabled GPS provider to
        // get a fix. Fixtures.moveTo puts that fix at 37.5, 127.0, the coordinates the geo URI is
        // checked against later.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = app.getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Fixtures.moveTo(37.5, 127.0);
        // The type extra is the ordinal of ItemType.Here, so the screen is chosen by the enum's
        // position.
        Intent hereEntry = new Intent(app, com.peltazo.blackbox.ui.timeline.WriteTimelineActivity.class).putExtra("type", TimelineItem.ItemType.Here.ordinal());
        android.app.Activity writer = Robolectric.buildActivity(com.peltazo.blackbox.ui.timeline.WriteTimelineActivity.class, hereEntry).setup().get();
        TextView full = writer.findViewById(R.id.tv_location);
        // The label starts with a placeholder and is polled until the geocoded full line arrives.
        waitUntil(() -> "경기도 성남시 분당구 판교역로 1".equals(full.getText().toString()));
        // The place picker it opened is left unanswered.
        shadowOf(writer).getNextStartedActivity();

        // Saves one memo with three images. The UPDATE that follows sets c.jpg's latitude and
        // longitude to 0, and the viewer then shows write_timeline_no_info for that page instead
        // of a place.
        TimelineItem item = Fixtures.saveItem(TimelineItem.ItemType.Memo, 1514764800000L, "세 장", null,
                Fixtures.makeImage("a.jpg"), Fixtures.makeImage("b.jpg"), Fixtures.makeImage("c.jpg"));
        // The last photo has no coordinates.
        new TimelineDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("UPDATE photo SET latitude=0, longitude=0 WHERE imagePath LIKE '%c.jpg'");

        // The home is built only after the item is saved, so its timeline list loads exactly that
        // one row.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView list = home.findViewById(R.id.list_timeline);
        waitUntil(() -> list.getChildCount() == 1);
        ImageAlbumView album = list.getChildAt(0).findViewById(R.id.album_view);
        // Child 1 is the second photo, so the pager should open at item 1. Waiting for a
        // BitmapDrawable ensures the image loaded before the click.
        UrlImageView second = (UrlImageView) album.getChildAt(1);
        waitUntil(() -> second.getDrawable() instanceof BitmapDrawable);
        second.performClick();

        // getLatestDialog returns the viewer that the click just showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The pager's alpha reaching 1.0 is awaited before its pages are read.
        waitUntil(() -> pager.getAlpha() == 1.0f);

        // The current page and its neighbours: every photo, each with its place.
        assertEquals(3, pager.getChildCount());
        // At item 1, the pager's default limit of one page on each side keeps all three pages as
        // children. Their child order need not follow photo order, so the texts are collected and
        // sorted rather than read by index.
        java.util.List<String> places = new java.util.ArrayList<>();
        TextView named = null, unnamed = null;
        for (int i = 0; i < 3; i++) {
            TextView place = pager.getChildAt(i).findViewById(R.id.tv_location);
            // "..." is the placeholder text shown while that page's place lookup runs.
            waitUntil(() -> !"...".equals(place.getText().toString()));
            places.add(place.getText().toString());
            // Both geocoded pages begin with the admin area, so the prefix separates a clickable
            // place from the one with no coordinates.
            if (place.getText().toString().startsWith("경기도"))
                named = place;
            else
                unnamed = place;
        }
        Collections.sort(places);
        // After sorting, the two geocoded pages give the short "admin locality thoroughfare" form,
        // and the zeroed photo gives write_timeline_no_info.
        assertEquals("[경기도 성남시 판교역로, 경기도 성남시 판교역로, " + home.getString(R.string.write_timeline_no_info) + "]", places.toString());

        UrlPhotoImageView photo = pager.getChildAt(0).findViewById(R.id.iv_photo_view);
        // Zooming is only checked once the page's bitmap has loaded; a scale of 2 must hold within
        // 0.01.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        photo.setScale(2.0f);
        assertEquals(2.0f, photo.getScale(), 0.01f);

        named.performClick();
        Intent maps = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates appear twice, as the map centre and in the query, labelled with
        // blackbox_place.
        assertEquals("geo:37.5,127.0?q=37.5,127.0(" + home.getString(R.string.blackbox_place) + ")", maps.getData().toString());
        // A photo without coordinates opens nothing.
        unnamed.performClick();
        // A null next intent shows that the click on the page without coordinates started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Coming back to the home (event 109) closes the viewer.
        controller.pause().resume();
        // The dialog object from before the pause is checked, so it must be the same instance the
        // home dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheViewerAndAPhotoNotYetLoadedStillShows() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A photo with only an image path, never saved, and not yet loaded when the viewer opens.
        TimelinePhoto photo = new TimelinePhoto();
        photo.imagePath = Fixtures.makeImage("d.jpg");
        java.util.ArrayList<TimelinePhoto> photos = new java.util.ArrayList<>(Collections.singletonList(photo));

        // A fresh UrlImageView stands as the view the photo was opened from, and index 0 is the
        // only page.
        Dialog dialog = com.peltazo.blackbox.ui.timeline.view.PhotoViewer.showPhotoViewer(home, photos, new UrlImageView(home), 0);
        // Unlike the home flow, no wait is needed: alpha is already 1, so an unloaded photo does
        // not leave the pager hidden.
        assertEquals(1.0f, ((ViewGroup) dialog.findViewById(R.id.view_pager)).getAlpha(), 0f);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}

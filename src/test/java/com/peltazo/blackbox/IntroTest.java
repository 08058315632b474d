/*
 * Checks the application bootstrap and the IntroActivity flow under Robolectric's paused main
 * looper, which lets each test step time exactly. The intro shows a splash that hides after 1500
 * ms, then a four-page ViewPager whose last page holds the start button. With every permission in
 * IntroActivity.permissions granted, start opens MainActivity, finishes the intro and stores 0
 * under "isIntro". Otherwise start requests the permissions with REQ_PERMISSIONS; the intro moves
 * on if they are granted, or closes if any are denied.
 */
package com.peltazo.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.peltazo.blackbox.ui.timeline.IntroActivity;
import com.qualavik.appframework.activity.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Page index 3 is the last of the four pages. Passing false switches pages at once instead of
     * animating, and idle() runs the posted work so the start button is laid out.
     */
    ActivityController<IntroActivity> openIntroOnLastPage() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.vp_splash);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void applicationStartsTheFrameworkAndTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BlackBoxApplication);
        // The framework's SessionManager must already hold the application as its context, which
        // shows that application start-up initialised it.
        assertEquals(app, SessionManager.getInstance().getContext());
        assertNotNull(SessionManager.getInstance().getCommonPopupHandler());
    }

    @Test
    public void splashGivesWayToThePagesAfter1500ms() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View splash = intro.findViewById(R.id.intro_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // 1400 ms leaves the splash up; the next 100 ms reaches 1500 ms and hides it, which checks
        // both sides of the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.ll_bottom_dot).getVisibility());
        // Four pages, which is why openIntroOnLastPage uses index 3.
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.vp_splash)).getAdapter().getCount());
    }

    @Test
    public void startWithEveryPermissionGrantedOpensTheHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the intro asks for is granted before it opens, so start has nothing to
        // request.
        shadowOf(app).grantPermissions(IntroActivity.permissions);
        IntroActivity intro = openIntroOnLastPage().get();

        intro.findViewById(R.id.btn_start).performClick();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The default of -1 tells a missing key apart from the 0 that start stores.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("isIntro", -1));
    }

    @Test
    public void startAsksForMissingPermissionsAndWaitsForThem() {
        ActivityController<IntroActivity> controller = openIntroOnLastPage();
        IntroActivity intro = controller.get();

        intro.findViewById(R.id.btn_start).performClick();

        assertEquals(IntroActivity.REQ_PERMISSIONS, shadowOf(intro).getLastRequestedPermission().requestCode);
        // The only activity started is the system's permission dialog.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).getNextStartedActivity().getAction());
        // Nothing else was started, so the home does not open while permissions are still pending.
        assertNull(shadowOf(intro).getNextStartedActivity());

        // Granted in the system dialog: the intro moves on when it comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IntroActivity.permissions);
        // Pausing and resuming replays a return from the system dialog; on resume the intro checks
        // permissions again and opens the home.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPermissionDeniedInTheSystemDialogClosesTheIntro() {
        ActivityController<IntroActivity> controller = openIntroOnLastPage();
        IntroActivity intro = controller.get();
        intro.findViewById(R.id.btn_start).performClick();
        // The permissions in the request itself are reused, so the results line up with what was
        // asked.
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;

        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0]);
        // Only the first requested permission is granted and every other one is reported as
        // denied, which is enough for the intro to finish on resume.
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        results[0] = android.content.pm.PackageManager.PERMISSION_GRANTED;
        // The result is delivered between pause and resume, the same order the platform uses when
        // the dialog closes.
        intro.onRequestPermissionsResult(IntroActivity.REQ_PERMISSIONS, asked, results);
        controller.resume();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void theLastPageKeepsItsStartButtonWhenTheScreenIsRebuilt() {
        ActivityController<IntroActivity> controller = openIntroOnLastPage();
        // recreate() destroys and rebuilds the activity. The start button can only be found if the
        // rebuilt pager comes back on the last page with that page's view created.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().findViewById(R.id.btn_start));
    }
}

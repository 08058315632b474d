/*
 * Checks the framework's glue to outside services on Robolectric: analytics, push messages, token
 * refresh, billing and social sign-in. Firebase Analytics, the Facebook app events logger and
 * FirebaseInstanceId are replaced by the shadows listed in @Config. Their packages are named in
 * instrumentedPackages so that Robolectric rewrites those classes and the shadows take effect. The
 * analytics shadows append to the static reached list. Billing and sign-in use test doubles that
 * record their own calls, so each test asserts on the order in which the app drove them through
 * the activity lifecycle.
 */
package com.qualavik.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.RemoteMessage;
import com.peltazo.blackbox.MainActivity;
import com.peltazo.blackbox.TestBlackBoxApplication;
import com.peltazo.blackbox.ui.timeline.IntroActivity;
import com.qualavik.appframework.activity.ActivityLifecycleHandler;
import com.qualavik.appframework.activity.BaseActivity;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.fcmhandler.MyFirebaseInstanceIDService;
import com.qualavik.appframework.fcmhandler.MyFirebaseMessagingService;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.sns.SnsConnectListener;
import com.qualavik.appframework.sns.SnsProvider;
import com.qualavik.appframework.sns.SnsUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServicesTest.FirebaseBackend.class, ServicesTest.FacebookBackend.class, ServicesTest.TokenBackend.class },
        instrumentedPackages = { "com.google.firebase.analytics", "com.facebook.appevents", "com.google.firebase.iid" })
public class ServicesTest {
    // Static because Robolectric, not the test, creates the shadow objects, so they cannot reach
    // an instance field; a test that reads the list clears it first.
    static ArrayList<String> reached = new ArrayList<>();

    /** Where Firebase Analytics sends its events: here, the list of what reached it. */
    @Implements(FirebaseAnalytics.class)
    public static class FirebaseBackend {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Records the event's "name" parameter, which is null when the bundle lacks it, as for
            // the empty bundle sent in the first test.
            reached.add("firebase " + name + " " + params.getString("name"));
        }
    }

    /** Where the Facebook SDK sends its app events. */
    @Implements(AppEventsLogger.class)
    public static class FacebookBackend {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Same for Facebook, keyed by fb_content_id; the first test expects a screen view to
            // carry "Main" there.
            reached.add("facebook " + name + " " + params.getString("fb_content_id"));
        }
    }

    /** The token that Firebase's server hands this install. */
    @Implements(FirebaseInstanceId.class)
    public static class TokenBackend {
        @Implementation
        protected static FirebaseInstanceId getInstance() {
            return Shadow.newInstanceOf(FirebaseInstanceId.class);
        }

        @Implementation
        protected String getToken() {
            return "token-from-server";
        }
    }

    /**
     * A billing backend for the run: it opens, and answers every purchase unpaid unless the test
     * itself pays.
     */
    static class BillingStandIn implements InAppAdapter {
        /**
         * Set to false before the module starts to make init fail without reporting any state.
         */
        boolean opens = true;
        boolean paid;
        List<String> calls = new ArrayList<>();
        Listener listener;

        /**
         * Reports Opened to the listener synchronously, before returning, and only when opens is
         * set. The return value repeats opens, so a failed open gives false and no callback.
         */
        public boolean initAdapter(Activity activity, String apiKey, int requestCode, boolean bRetry, Listener listener) {
            calls.add("init");
            this.listener = listener;
            if (opens)
                listener.onInAppAdapterInitResult(this, AdapterState.Opened);
            return opens;
        }
        public void closeAdapter() { calls.add("close"); }
        public boolean queryInventory(List<String> skuList) { return false; }
        /**
         * Records paid as it stands at the call, then answers at once through the listener saved
         * by init; calling this before init would hit a null listener.
         */
        public void requestPurchase(Activity activity, String productId, int requestCode) {
            calls.add("purchase " + productId + " " + paid);
            listener.onInAppAdapterPurchaseResult(this, paid);
        }
        public void consumePurchase(Activity activity) { }
        public JSONObject getCurrentPurchaseData() { return null; }
        public String getCurrentProductId() { return null; }
        public boolean hasItemPrice(String productId) { return false; }
        public String getItemPrice(String productId) { return null; }
        public double getItemPriceDouble(String productId) { return 0; }
        public String getItemPriceCurrency(String productId) { return null; }
        public void handleOnStart(BaseActivity activity) { }
        /**
         * Resume is the only lifecycle hook recorded, so calls shows just init, resume, the
         * purchases and close.
         */
        public void handleOnResume(BaseActivity activity) { calls.add("resume"); }
        public void handleOnPause(BaseActivity activity) { }
        public void handleOnStop(BaseActivity activity) { }
        public void handleOnDestroy(BaseActivity activity) { }
        public void handleOnRestoreInstanceState(BaseActivity activity, Bundle savedInstanceState) { }
        public void handleOnSaveInstanceState(BaseActivity activity, Bundle outState) { }
        public boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) { return false; }
        public boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) { return false; }
    }

    @Test
    public void screensAndEventsReachEveryAnalyticsAdapter() {
        reached.clear();
        // setup carries MainActivity through resume; the assertion expects its screen view to be
        // logged as "Main" to both backends.
        Robolectric.buildActivity(MainActivity.class).setup();
        AnalyticsManager.getInstance().reportEvent("publish", new Bundle());
        // The Facebook SDK also sends events of its own (app activation).
        assertTrue(reached.toString(), reached.containsAll(java.util.Arrays.asList("facebook fb_mobile_content_view Main", "firebase view_screen Main",
                "facebook publish null", "firebase publish null")));
    }

    @Test
    public void aPushMessageBecomesANotification() {
        Bundle data = new Bundle();
        data.putString("title", "블랙박스");
        data.putString("text", "오늘의 기록이 준비되었습니다");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The Bundle's title and text keys are what the service is expected to turn into the
        // notification's title and text.
        service.onMessageReceived(new RemoteMessage(data));
        // Runs work the service left on the paused main looper before the notifications are read;
        // get(0) below throws if nothing was posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("블랙박스", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("오늘의 기록이 준비되었습니다", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens IntroActivity: the pending intent's saved intent names
        // that class.
        assertEquals(IntroActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenIsSavedAndAnnounced() {
        ArrayList<Object> announced = new ArrayList<>();
        // Collects the data argument of every dispatch of type 10005; the test expects the token
        // there exactly once.
        CommandDispatcher.getInstance().registerObserver(10005, (type, token) -> announced.add(token));
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT);
        // startCommand delivers the refresh intent with flags 0 and start id 1. Nothing waits
        // below, so the token must already be announced and saved when this returns.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);

        assertEquals("[token-from-server]", announced.toString());
        // The token is also kept in the private AppConfig preferences under FCMToken.
        assertEquals("token-from-server", RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getString("FCMToken", null));
    }

    @Test
    public void billingOpensWithTheLoadingPopupAndAnswersUnpaid() {
        BillingStandIn billing = new BillingStandIn();
        TestBlackBoxApplication.inAppAdapter = billing;
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        BaseActivity activity = controller.get();

        assertTrue(activity.initInAppModule("user-1", false, 0));
        // Init reported Opened before it returned, so the loading popup shown while billing opens
        // is already gone.
        assertNull(activity.getLoadingPopupView());
        // The resume during setup came before the adapter existed, so this resume is the only one
        // recorded.
        controller.pause().resume();
        activity.getCurrentInAppAdapter().requestPurchase(activity, "prime", 1);
        billing.paid = true;
        // Purchases go straight to the adapter: the first answers unpaid, and the second, made
        // after paid is set, answers paid.
        activity.getCurrentInAppAdapter().requestPurchase(activity, "prime", 1);
        // Destroying the screen closes the adapter, which is the last call expected.
        controller.pause().stop().destroy();
        assertEquals("[init, resume, purchase prime false, purchase prime true, close]", billing.calls.toString());
    }

    @Test
    public void billingThatDoesNotOpenLeavesNoPopup() {
        BillingStandIn billing = new BillingStandIn();
        billing.opens = false;
        TestBlackBoxApplication.inAppAdapter = billing;
        BaseActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

        // With opens false, init returns false and sends no Opened state, and the screen must then
        // drop both the loading popup and the adapter.
        assertFalse(activity.initInAppModule("user-1", false, 0));
        assertNull(activity.getLoadingPopupView());
        assertNull(activity.getCurrentInAppAdapter());
    }

    @Test
    public void signInGetsTheScreensResultsUntilItDisconnects() {
        final ArrayList<String> calls = new ArrayList<>();
        SnsProvider provider = new SnsProvider() {
            public boolean connectSNS(Activity activity, SnsConnectListener listener) {
                calls.add("connect");
                // Starts a sign-in screen for result with request code 77; receiveResult below
                // finds this pending request by an equal intent.
                activity.startActivityForResult(new Intent("sign-in"), 77);
                return true;
            }
            public boolean disconnect() { calls.add("disconnect"); return true; }
            public String getName() { return "test"; }
            public void handleOnStart(BaseActivity activity) { }
            public void handleOnResume(BaseActivity activity) { }
            public void handleOnPause(BaseActivity activity) { }
            public void handleOnStop(BaseActivity activity) { }
            public void handleOnDestroy(BaseActivity activity) { }
            public void handleOnRestoreInstanceState(BaseActivity activity, Bundle savedInstanceState) { }
            public void handleOnSaveInstanceState(BaseActivity activity, Bundle outState) { }
            public boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data) {
                calls.add("result " + requestCode);
                // Passes a user to the screen, as a finished sign-in would, and returns true to
                // mark the result handled.
                activity.onSNSConnectResult(this, new SnsUser());
                return true;
            }
            public boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) { return false; }
        };
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        controller.get().connectOAuth(provider);
        // The result reaches the activity under code 77 and is forwarded to the connected
        // provider's handleOnActivityResult.
        shadowOf(controller.get()).receiveResult(new Intent("sign-in"), Activity.RESULT_OK, new Intent());
        // Tearing the screen down disconnects the provider, which closes the expected sequence.
        controller.pause().stop().destroy();
        assertEquals("[connect, result 77, disconnect]", calls.toString());
    }
}

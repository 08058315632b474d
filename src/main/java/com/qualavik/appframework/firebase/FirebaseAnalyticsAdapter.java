/*
 * Forwards analytics to Firebase Analytics, looking up the FirebaseAnalytics instance from the
 * session's context on every call. A screen is reported as an ordinary "view_screen" event with
 * the screen name under the "name" key. init performs no setup and returns true.
 */
package com.qualavik.appframework.firebase;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * <p> Firebase Analytics Adapter </p>
 */
public class FirebaseAnalyticsAdapter implements AnalyticsAdapter {
    @Override
    public boolean init(Context context) {
        return true;
    }

    @Override
    public void reportEvent(String eventName, Bundle params) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SessionManager.getInstance().getContext());
        firebaseAnalytics.logEvent(eventName, params);
    }

    @Override
    public void reportScreen(String screenName) {
        Bundle params = new Bundle();
        params.putString("name", screenName);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SessionManager.getInstance().getContext());
        firebaseAnalytics.logEvent("view_screen", params);
    }
}

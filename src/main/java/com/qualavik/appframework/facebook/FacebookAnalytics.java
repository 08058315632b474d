/*
 * Forwards app analytics to the Facebook SDK, building a new AppEventsLogger from the session's
 * context on every call. Screens are sent as a content-view event whose content id is the screen
 * id and whose content type is "screen". init does no setup and reports success.
 */
package com.qualavik.appframework.facebook;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.facebook.appevents.AppEventsLogger;

/**
 * <p> Facebook Analytics Adapter </p>
 */
public class FacebookAnalytics implements AnalyticsAdapter {
    @Override
    public boolean init(Context context) {
        return true;
    }

    @Override
    public void reportEvent(String eventName, Bundle params) {
        AppEventsLogger logger = AppEventsLogger.newLogger(SessionManager.getInstance().getContext());
        logger.logEvent(eventName, params);
    }

    @Override
    public void reportScreen(String screenId) {
        Context context = SessionManager.getInstance().getContext();
        Bundle params = new Bundle();
        params.putString("fb_content_id", screenId);
        params.putString("fb_content_type", "screen");
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("fb_mobile_content_view", params);
    }
}

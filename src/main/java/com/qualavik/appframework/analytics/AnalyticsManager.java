/*
 * Lazily created singleton that forwards init, screen reports and event reports to each registered
 * AnalyticsAdapter in registration order.
 */
package com.qualavik.appframework.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class AnalyticsManager {
    static AnalyticsManager instance;

    ArrayList<AnalyticsAdapter> adapters = new ArrayList<>();

    private AnalyticsManager() {}

    public static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();

        return instance;
    }

    public void init(Context context) {
        // Adapters registered after this call are not initialised by it. Each adapter's boolean
        // result is ignored, so an adapter whose init failed still receives reports.
        for (AnalyticsAdapter adapter : adapters) {
            adapter.init(context);
        }
    }

    public void registerAnalyticsAdapter(AnalyticsAdapter adapter) {
        this.adapters.add(adapter);
    }

    public void reportEvent(String eventName, Bundle data) {
        for (AnalyticsAdapter adapter : adapters) {
            adapter.reportEvent(eventName, data);
        }
    }

    public void reportScreen(String screenName) {
        for (AnalyticsAdapter adapter : adapters) {
            adapter.reportScreen(screenName);
        }
    }
}

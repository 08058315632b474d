/*
 * One analytics backend: set up with a Context, then given screen and event reports.
 */
package com.qualavik.appframework.analytics;

import android.content.Context;
import android.os.Bundle;

public interface AnalyticsAdapter {
    boolean init(Context context);

    void reportScreen(String screenName);
    void reportEvent(String eventName, Bundle data);
}

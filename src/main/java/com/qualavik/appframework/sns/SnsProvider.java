/*
 * SNS provider that also handles activity lifecycle events: it connects from an activity with a
 * listener, disconnects, and reports a name.
 */
package com.qualavik.appframework.sns;

import android.app.Activity;

import com.qualavik.appframework.activity.ActivityLifecycleHandler;

public interface SnsProvider extends ActivityLifecycleHandler {

    boolean connectSNS(Activity activity, SnsConnectListener listener);
    boolean disconnect();
    String getName();
}

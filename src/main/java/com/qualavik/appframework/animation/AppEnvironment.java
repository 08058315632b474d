package com.qualavik.appframework.animation;

import android.content.Context;

/**
 * Holds the application context for the helpers that take none, such as DisplayUtils.
 */
public class AppEnvironment {
    static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}

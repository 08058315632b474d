package com.qualavik.appframework.animation;

import android.util.Log;

/**
 * Log.d wrapper. Callers test canLog before each call, so nothing is built when logging is off.
 */
public class AppLog {
    public static final String TAG_COMM = "Comm";
    public static final String TAG_ALARM = "Alarm";

    public static boolean canLog = false;
    static String appName = "App";

    public static void init(String tag, boolean canLog) {
        appName = tag;
        AppLog.canLog = canLog;
    }

    public static String getAppName() {
        return appName;
    }

    public static void writeLog(String msg) {
        Log.d(appName, msg);
    }

    public static void writeLog(String tag, String msg) {
        Log.d(appName + "_" + tag, msg);
    }
}

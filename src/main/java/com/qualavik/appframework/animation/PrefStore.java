/*
 * Wraps SharedPreferences in two stores: a private config file held in a static field, and the
 * default preferences looked up on each call.
 */
package com.qualavik.appframework.animation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Two groups of preferences: the framework's config, in its own file opened by initPref, and the
 * app's values, in the default preferences that a settings screen also uses.
 */
public class PrefStore {
    static final String CONFIG_PREF_NAME = "AppConfig";
    static SharedPreferences configPref;

    public static void initPref(Context context) {
        // configPref stays null until initPref runs, and the config methods read it without using
        // their context, so initPref must come first.
        configPref = context.getSharedPreferences(CONFIG_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getConfigBool(Context context, String key, boolean defValue) {
        return configPref.getBoolean(key, defValue);
    }

    public static void setConfigString(Context context, String key, String value) {
        // apply changes the in-memory value at once and writes to disk later, in the background.
        configPref.edit().putString(key, value).apply();
    }

    static SharedPreferences valuePref(Context context) {
        // The package's default preferences file, the same one a preference screen reads and
        // writes.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolValue(Context context, String key, boolean defValue) {
        return valuePref(context).getBoolean(key, defValue);
    }

    public static long getLongValue(Context context, String key, long defValue) {
        return valuePref(context).getLong(key, defValue);
    }

    public static String getStrValue(Context context, String key, String defValue) {
        return valuePref(context).getString(key, defValue);
    }

    public static void setBoolValue(Context context, String key, boolean value) {
        // Each setter writes one key with apply, so a read right after sees the new value.
        valuePref(context).edit().putBoolean(key, value).apply();
    }

    public static void setIntValue(Context context, String key, int value) {
        valuePref(context).edit().putInt(key, value).apply();
    }

    public static void setLongValue(Context context, String key, long value) {
        valuePref(context).edit().putLong(key, value).apply();
    }

    public static void setStrValue(Context context, String key, String value) {
        valuePref(context).edit().putString(key, value).apply();
    }
}

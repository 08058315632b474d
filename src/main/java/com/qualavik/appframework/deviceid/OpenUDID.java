package com.qualavik.appframework.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A unique id for this install: made on the first sync and kept in the app's preferences, so
 * later runs get the same one. getOpenUDID is null until sync has run.
 */
public class OpenUDID {
    static final String PREFS_NAME = "openudid_prefs";
    static final String PREF_KEY = "openudid";

    static volatile String openUDID;

    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}

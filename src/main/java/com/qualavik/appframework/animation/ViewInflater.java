package com.qualavik.appframework.animation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewInflater {
    /**
     * Inflates and attaches to root when root is given. Returns null when inflation fails.
     */
    public static View safeInflate(Context context, int layoutId, ViewGroup root) {
        try {
            return LayoutInflater.from(context).inflate(layoutId, root);
        } catch (RuntimeException e) {
            if (AppLog.canLog) AppLog.writeLog("safeInflate failed: " + e);
            return null;
        }
    }
}

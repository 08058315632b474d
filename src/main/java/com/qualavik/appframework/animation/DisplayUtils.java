/*
 * Reads display sizes and density through the context AppEnvironment.init stores, so init must run
 * before any call here.
 */
package com.qualavik.appframework.animation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes in pixels. With real true, the whole display; with false, the area the app gets.
 */
public class DisplayUtils {

    static DisplayMetrics getMetrics(boolean real) {
        if (!real)
            return AppEnvironment.appContext.getResources().getDisplayMetrics();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppEnvironment.appContext.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics count the full panel, system bars included, which the resource metrics
        // leave out.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getDisplayWidth(boolean real) {
        return getMetrics(real).widthPixels;
    }

    public static int getDisplayHeight(boolean real) {
        return getMetrics(real).heightPixels;
    }

    public static int PixelFromDP(float dp) {
        // Adds 0.5 before truncating so the result rounds: 3 dp at density 1.5 gives 4.5 + 0.5, so
        // 5 pixels.
        return (int) (dp * getMetrics(false).density + 0.5f);
    }
}

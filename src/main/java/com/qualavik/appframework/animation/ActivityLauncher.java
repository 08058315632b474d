/*
 * Starts the launcher activity a ResolveInfo names, as a home screen does.
 */
package com.qualavik.appframework.animation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ActivityLauncher {
    /**
     * Starts the launcher activity that ri names, in a task of its own.
     */
    public static void startActivityWithResolveInfo(Context context, ResolveInfo ri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Package and class from the resolved activity make the intent explicit.
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        // NEW_TASK lets a context that isn't an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }
}

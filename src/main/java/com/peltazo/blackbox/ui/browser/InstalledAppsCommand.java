/*
 * Collects each activity that answers a MAIN intent in the LAUNCHER category, together with its
 * display label. handleCommand queries the PackageManager of the session context, pairs each
 * result with its loaded label in an AppEntry, and appends the entry to the list that getResult
 * returns.
 */
package com.peltazo.blackbox.ui.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.ThreadCommand;

import java.util.ArrayList;

public class InstalledAppsCommand extends ThreadCommand {
    public static class AppEntry {
        String name;
        ResolveInfo resolveInfo;

        AppEntry(String name, ResolveInfo resolveInfo) {
            this.name = name;
            this.resolveInfo = resolveInfo;
        }

        public String getName() { return name; }
        public ResolveInfo getResolveInfo() { return resolveInfo; }
    }

    /**
     * Entries are only appended here and the list is never reset, so each load needs a new
     * command, which is what loadInstalledApps creates.
     */
    ArrayList<AppEntry> apps = new ArrayList<>();

    public ArrayList<AppEntry> getResult() { return apps; }

    @Override
    public void handleCommand() {
        Context ctx = SessionManager.getInstance().getContext();
        final PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ResolveInfo> launcherActivities = new ArrayList<>(pm.queryIntentActivities(intent, 0));

        for(ResolveInfo app : launcherActivities) {
            String name = app.loadLabel(pm).toString();
            if(name != null) {
                AppEntry entry = new AppEntry(name, app);
                apps.add(entry);
            }
        }
    }
}

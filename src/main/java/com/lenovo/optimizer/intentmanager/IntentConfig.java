/*
 * Two package-manager queries: the default home app's package, and the packages of apps without
 * system flags. Each call queries afresh and returns a new result.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages the receivers manager leaves out of its lists besides the app itself, and those whose
 * auto-start the background service may offer to stop.
 */
public final class IntentConfig {

    /**
     * The package of the home screen that opens by default; null when the phone has none.
     */
    public static String getLauncherPackage(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities that carry the default category, as a plain
        // home start would.
        return home == null ? null : home.activityInfo.packageName;
    }

    /**
     * The apps the user installed (neither system apps nor their updates): the background service
     * offers to stop their auto-start without the warning that system apps get.
     */
    public static List<String> getAllowedPackages(Context context) {
        List<String> packages = new ArrayList<String>();
        // An app is kept only when both bits are clear: a preloaded app that has been updated has
        // FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP and is left out, while a plain install has
        // neither and is kept.
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0))
            if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0)
                packages.add(app.packageName);
        return packages;
    }
}

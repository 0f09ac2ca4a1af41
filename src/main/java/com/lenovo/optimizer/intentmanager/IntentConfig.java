package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * The packages the receivers manager leaves out of its lists besides the app itself.
 */
public final class IntentConfig {

    /**
     * The package of the home screen that opens by default; null when the phone has none.
     */
    public static String getLauncherPackage(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return home == null ? null : home.activityInfo.packageName;
    }
}

/*
 * A thin front for screens: icons and labels come from AppDataHelper's cache, while the version
 * name is read from the package manager on every call.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A package's icon, label and version, as the app's screens show them; the labels and icons are
 * AppDataHelper's, kept once per process.
 */
public final class AppSettings {

    private final Context context;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppSettings getInstance(Context context) {
        // Returns a new object each call; it holds only the application context, so callers may
        // keep it or drop it.
        return new AppSettings(context);
    }

    public final Drawable getAppIcon(String packageName) {
        // The drawable is new each call, but its bitmap is the cached one shared by all callers.
        return AppDataHelper.getInstance(context).loadIcon(packageName);
    }

    /** The package name for a package that is not installed. */
    public final String getAppLabel(String packageName) {
        return AppDataHelper.getInstance(context).getLabel(packageName);
    }

    /** null for a package that is not installed. */
    public final CharSequence getVersionName(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

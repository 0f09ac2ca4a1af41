/*
 * A process-wide cache of package labels and icons. getLabel and getIcon fill two maps on first
 * request, and every other accessor delegates to them except the ResolveInfo pair, which reads the
 * package manager on every call. Both cache methods lock the instance, so concurrent first
 * requests for a package compute it once. Entries are never removed.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * One per process: the label and icon of each package, read once from the package manager. An
 * unknown package keeps its name as label and gets the system's default icon.
 */
public final class AppDataHelper {

    private static AppDataHelper instance = null;

    private final Context context;
    private final HashMap<String, String> labels = new HashMap<String, String>();
    private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

    private AppDataHelper(Context context) {
        // The instance lives as long as the process, so it keeps the application context rather
        // than the caller's screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataHelper(context);
        }
        return instance;
    }

    public final synchronized String getLabel(String packageName) {
        String label = labels.get(packageName);
        if (label == null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                label = info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // The fallback is cached like a real label, so a package installed later keeps
                // showing its name until the process ends.
                label = packageName;
            }
            labels.put(packageName, label);
        }
        return label;
    }

    /**
     * getAppLabel, getAppIcon, loadPackageIcon and loadLabel(PackageInfo) are other names for the
     * two cached lookups.
     */
    public final String getAppLabel(String packageName) {
        return getLabel(packageName);
    }

    public final synchronized Bitmap getIcon(String packageName) {
        Bitmap icon = icons.get(packageName);
        if (icon == null) {
            PackageManager pm = context.getPackageManager();
            try {
                icon = BitmapHelper.drawableToBitmap(pm.getApplicationIcon(packageName), context);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package gets the default activity icon, cached under its name.
                icon = BitmapHelper.drawableToBitmap(pm.getDefaultActivityIcon(), context);
            }
            icons.put(packageName, icon);
        }
        return icon;
    }

    public final Bitmap getAppIcon(String packageName) {
        return getIcon(packageName);
    }

    public final String loadLabel(PackageInfo info) {
        return getLabel(info.packageName);
    }

    public final Drawable loadIcon(String packageName) {
        // Each call wraps the shared cached bitmap in a new drawable.
        return new BitmapDrawable(context.getResources(), getIcon(packageName));
    }

    public final Bitmap loadPackageIcon(String packageName) {
        return getIcon(packageName);
    }

    /** The label and icon of the activity itself, as a chooser shows it. */
    public final String loadLabel(ResolveInfo info) {
        // Not cached; each call goes to the package manager.
        return info.loadLabel(context.getPackageManager()).toString();
    }

    public final Bitmap loadIcon(ResolveInfo info) {
        return BitmapHelper.drawableToBitmap(info.loadIcon(context.getPackageManager()), context);
    }
}

/*
 * Both counts walk the platform's full list of installed applications and test each one's flags.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Counts of what the phone's storage holds.
 */
public final class StorageUtils {

	/** The number of system apps installed. */
	public static int getSystemCount(Context context) {
		int count = 0;
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The number of apps the installed-apps page lists: enabled, not a system app that was never
	 * updated, not this app.
	 */
	public static int getInstalledAppCount(Context context) {
		int count = 0;
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			// An updated system app counts as not system and is therefore counted; a preinstalled
			// app that has never been updated is not.
			boolean system = (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
					&& (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			// Disabled apps and the calling app's own package are also left out.
			if (!system && info.enabled && !info.packageName.equals(context.getPackageName())) {
				count++;
			}
		}
		return count;
	}
}

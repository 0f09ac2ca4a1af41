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
}

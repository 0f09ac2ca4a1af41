package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.os.ServiceManager;

public final class AppInstallHelper {

    private int installLocation = PackageInfo.INSTALL_LOCATION_AUTO;

    /**
     * A null apk counts as a user app. Otherwise the app must have neither the system flag nor the
     * updated-system flag set. (Bit 0x20000000, once the forward-lock flag, is now
     * FLAG_HARDWARE_ACCELERATED, which most user apps have.)
     */
    public static boolean isUserApp(ApplicationInfo apk) {
        return !(apk != null && ((apk.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (apk.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
    }

    /**
     * True when the app cannot move to the SD card: AppItem.isUnmovable (the "unmovable" rows),
     * the phone tab's list without root and the one-key item's list keep only the apps it answers
     * false for.
     */
    public static boolean isUnmovable(ApplicationInfo apk) {
        boolean result = true;

        // This block is skipped only when both the system and updated-system flags are set.
        if ((apk.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                || (apk.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            // Returns false for apps declaring auto or prefer-external install location, and for
            // unspecified location when the device default is prefer-external.
            if (apk.installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                    || apk.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                result = false;
            } else if (apk.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED) {
                AppInstallHelper helper = new AppInstallHelper();
                if (helper.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Reads the device-wide install location from the package service. If the call fails, the
     * default stays INSTALL_LOCATION_AUTO.
     */
    private AppInstallHelper() {
        IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        try {
            installLocation = pm.getInstallLocation();
        } catch (RemoteException e) {
            // something went wrong, but it is okay
        }
    }
}

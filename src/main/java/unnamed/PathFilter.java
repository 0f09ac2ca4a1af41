/*
 * Decides by the last path element alone whether a folder is skipped, so a match at any depth
 * excludes it: /storage/x/DCIM is left out as well as /sdcard/DCIM.
 */
package unnamed;

import java.io.File;

/**
 * Folders of the storage that the APK search leaves out: hidden folders, the apps' own Android
 * folder, the camera's DCIM and the LOST.DIR of the file system check.
 */
public final class PathFilter {

    public static boolean isExcluded(String dirPath) {
        String name = new File(dirPath).getName();
        return name.startsWith(".") || name.equals("Android") || name.equals("DCIM")
                || name.equals("LOST.DIR");
    }
}

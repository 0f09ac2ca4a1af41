// Stand-in for the rooted phone behind stubs/su: applies the commands in su's journal to the phone
// that Robolectric holds (its package manager), as the phone's own pm would. Tests call it.
package phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/**
 * The state folder (SU_STATE, or optimizer-su under the temp folder) holds the files shared with
 * su: apply replays the journal and then deletes it, and the admins file decides whether an
 * uninstall goes through.
 */
public final class RootPhone {

    private static File state() {
        String dir = System.getenv("SU_STATE");
        return new File(dir != null ? dir : System.getProperty("java.io.tmpdir") + "/optimizer-su");
    }

    /** Forgets every command and property, as on a fresh phone. */
    public static void reset() {
        new File(state(), "journal").delete();
        new File(state(), "props").delete();
        new File(state(), "admins").delete();
        release();
    }

    /** Makes the installed package an active device administrator, which pm refuses to uninstall. */
    public static void deviceAdmin(String pkg) {
        append("admins", pkg);
    }

    /** Keeps the phone busy: each pm command waits until release (at most 10 s). */
    public static void hold() {
        append("hold", "");
    }

    public static void release() {
        new File(state(), "hold").delete();
    }

    private static void append(String file, String line) {
        try {
            state().mkdirs();
            Files.write(new File(state(), file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The command lines su was given since the last reset. */
    public static List<String> journal() {
        return lines("journal");
    }

    private static List<String> lines(String name) {
        try {
            File file = new File(state(), name);
            return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Carries the pm commands of the journal out on the phone's package manager, then empties it;
     * an uninstalled package (not a device administrator) is announced as the phone does. "rm -r"
     * removes the folder from the phone's storage. A moved package is on the SD card or the phone; an installed archive is the
     * package of its version, on the SD card with -s. What the phone cannot do (no such package or
     * file) is left undone.
     */
    public static void apply(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String line : journal()) {
            String[] words = line.trim().split("\\s+");
            // Any rm line, with or without -r, removes its last word as a whole folder here, where
            // rm without -r refuses to remove a folder.
            if (words[0].equals("rm"))
                PhonePackageManager.remove(new File(words[words.length - 1]));
            if (words.length < 3 || !words[0].equals("pm"))
                continue;
            String target = words[words.length - 1];
            if (words[1].equals("enable") || words[1].equals("disable")) {
                int state = words[1].equals("enable") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                if (target.contains("/"))
                    pm.setComponentEnabledSetting(ComponentName.unflattenFromString(target), state, 0);
                else
                    pm.setApplicationEnabledSetting(target, state, 0);
            } else if (words[1].equals("uninstall") && !lines("admins").contains(target)) {
                Shadows.shadowOf(pm).deletePackage(target);
                context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + target)));
            } else if (words[1].equals("move-package")) {
                PackageInfo moved = Shadows.shadowOf(pm).getInternalMutablePackageInfo(words[2]);
                if (moved != null && target.equals("internal"))
                    moved.applicationInfo.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                else if (moved != null)
                    moved.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
            } else if (words[1].equals("install")) {
                PackageInfo archive = pm.getPackageArchiveInfo(target, 0);
                if (archive == null)
                    continue;
                archive.applicationInfo.sourceDir = target;
                if (line.contains(" -s "))
                    archive.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                Shadows.shadowOf(pm).installPackage(archive);
            }
        }
        new File(state(), "journal").delete();
    }
}

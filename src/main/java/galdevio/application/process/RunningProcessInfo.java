/*
 * Describes one running process assembled from app-process, service and task records. Pid, uid and
 * process name come from the public constructor, and setAppProcessInfo supplies the package list,
 * kept as a comma-joined string. Labels and icons are resolved on demand by reducing the process
 * name to a package name; the icon path asks PackageManager and caches the first PackageItemInfo
 * it resolves. Memory figures come from a Debug.MemoryInfo set later and are converted from
 * kilobytes to bytes. Parceling writes and reads fields in the same order; uid, label, the icon
 * cache and memory info are not written.
 */
package galdevio.application.process;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug.MemoryInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Log;

import java.util.ArrayList;

import unnamed.AppDataHelper;

public class RunningProcessInfo implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<RunningProcessInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new RunningProcessInfo(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new RunningProcessInfo[size];
        }
    };
    private RunningAppProcessInfo appProcessInfo;
    private int pid;
    private String processName;
    private int uid;
    private String packageNames;
    private PackageItemInfo packageItem;
    /**
     * Filled by loadPackageItem as a side effect of resolving the icon.
     */
    private String label = null;
    private MemoryInfo memoryInfo = null;
    /**
     * Services and tasks are added only when not already present by equals, so repeated records
     * are kept once.
     */
    private ArrayList<RunningServiceInfo> services = new ArrayList<RunningServiceInfo>();
    private ArrayList<RunningTaskInfo> tasks = new ArrayList<RunningTaskInfo>();
    
    // Parcelable
    private RunningProcessInfo(Parcel in) {
        // Reads processName, packageNames, pid, the app process record, services, then tasks, the
        // exact order writeToParcel writes them; changing one side means changing the other.
        processName = in.readString();
        packageNames = in.readString();
        pid = in.readInt();
        appProcessInfo = new RunningAppProcessInfo();
        appProcessInfo.readFromParcel(in);
        services = in.readArrayList(getClass().getClassLoader());
        tasks = in.readArrayList(getClass().getClassLoader());
    }

    public RunningProcessInfo(int pid, int uid, String processName) {
        this.pid = pid;
        this.uid = uid;
        this.processName = processName;
    }

    public final void setAppProcessInfo(RunningAppProcessInfo info) {
        appProcessInfo = info;
        // Joins with commas and no trailing separator: ["a","b"] becomes "a,b", and a null or
        // empty list becomes "".
        String[] pkgList = appProcessInfo.pkgList;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; pkgList != null && i < pkgList.length; i++) {
            sb.append(pkgList[i]);
            if (i != pkgList.length - 1) {
                sb.append(',');
            }
        }
        packageNames = sb.toString();
    }

    public final int getPid() {
        return pid;
    }

    public final String getProcessName() {
        return processName;
    }

    /**
     * Get package name to resolve label.
     * 
     * @param sb if not null, the sub-process part of the process name is appended to the StringBuffer
     */
    public final String parsePackageName(StringBuffer sb) {
        // Traces: "system" gives "android"; "com.foo:remote" gives "com.foo" and appends "
        // [remote]" to sb; a name with no colon is returned unchanged. With more colons, as in
        // "a:b:c", only the first two segments are used, giving "a" and " [b]".
        String pkgName = processName;
        // specific handling of system process
        if ("system".equalsIgnoreCase(pkgName)) {
            pkgName = "android";
        } else if (processName.contains(":")) {// sub-process
            String[] splited = processName.split(":");
            pkgName = splited[0];
            if (sb != null) {
                sb.append(" [").append(splited[1]).append("]");
            }
        }
        Log.d("AndroidRunningProcessInfo", "packageName=" + pkgName);
        return pkgName;
    }

    public final String getPackageName() {
        // When the process hosts exactly one package, that pkgList entry is preferred over the
        // name parsed from the process name; otherwise the parsed name is returned.
        String pkgName = parsePackageName(null);
        if (appProcessInfo != null) {
            final String[] pkgList = appProcessInfo.pkgList;
            if (pkgList != null && pkgList.length == 1) {
                pkgName = pkgList[0];
            }
        }
        return pkgName;
    }

    public final String getLabel(Context context) {
        final AppDataHelper p = AppDataHelper.getInstance(context);
        final StringBuffer sb = new StringBuffer();
        final String pkg = parsePackageName(sb);
        // Combines the helper's label for the base package with any sub-process suffix, so
        // "com.foo:remote" yields that package's label followed by " [remote]".
        return new StringBuilder().append(p.getLabel(pkg))
                .append(sb.length() == 0 ? "" : sb.toString()).toString();
    }

    public final Drawable getIcon(Context context, PackageManager pm) {
        // Only a non-null result is cached, so a failed lookup is retried on every call.
        if (packageItem == null) {
            packageItem = loadPackageItem(pm);
        }
        Drawable icon;
        if (packageItem == null) {
            final AppDataHelper p = AppDataHelper.getInstance(context);
            final String pkg = parsePackageName(null);
            // Falls back to the helper's bitmap for the parsed package when PackageManager
            // resolves nothing.
            return new BitmapDrawable(p.getIcon(pkg));
        } else {
            icon = packageItem.loadIcon(pm);
        }
        return icon;
    }

    // Resolves the application info and label for this process
    private PackageItemInfo loadPackageItem(PackageManager pm) {
        // Tries, in order, the process name as a package, the uid's sole package, the first
        // package with a resolvable shared-user label, and finally the uid's first package. The
        // label field is set alongside whichever one wins, and null is returned when none
        // resolves.
        ApplicationInfo pii = null;
        try {
            pii = pm.getApplicationInfo(processName, 0);
            // A package whose name matches the process name is accepted only if it runs under this
            // process's uid.
            if (pii.uid != uid) {
                pii = null;
            } else {
                label = pii.loadLabel(pm).toString();
                return pii;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Reached when the process name is not an installed package or belongs to another uid.
        final String[] pkgs = pm.getPackagesForUid(uid);

        if (pkgs != null) {
            if (pkgs.length == 1) {
                try {
                    pii = pm.getApplicationInfo(pkgs[0], 0);
                    label = pii.loadLabel(pm).toString();
                    return pii;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            // Multiple packages have this UID, so use the first shared user label found.
            for (String name : pkgs) {
                try {
                    final PackageInfo pi = pm.getPackageInfo(name, 0);
                    if (pi.sharedUserLabel != 0) {
                        final CharSequence nm = pm
                                .getText(name, pi.sharedUserLabel, pi.applicationInfo);
                        if (nm != null) {
                            label = nm.toString();
                            return pi.applicationInfo;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            // Otherwise fall back to the first package.
            try {
                pii = pm.getApplicationInfo(pkgs[0], 0);
                label = pii.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Still null here when getPackagesForUid returned null or every lookup threw
        // NameNotFoundException.
        return pii;
    }

    /**
     * @return comma(,) separated package names
     */
    public final String getPackageNames() {
        return packageNames;
    }

    public final void setMemoryInfo(android.os.Debug.MemoryInfo m) {
        memoryInfo = m;
    }

    public final String getMemoryText(Context context) {
        if (memoryInfo == null)
            return Formatter.formatFileSize(context, 0);
        return Formatter.formatFileSize(context, memoryInfo.getTotalPss() * 1024L);
    }

    /**
     * getTotalPss is in kilobytes, and the 1024L literal makes the product a long; for example,
     * 2048 kB gives 2097152 bytes. Without memory info the result is 0.
     */
    public final long getMemoryBytes() {
        if (memoryInfo == null)
            return 0;
        return memoryInfo.getTotalPss() * 1024L;
    }

    public final void addService(RunningServiceInfo runningServices) {
        if (!services.contains(runningServices)) {
            services.add(runningServices);
        }
    }

    public final void addTask(RunningTaskInfo runningTaskInfo) {
        if (!tasks.contains(runningTaskInfo)) {
            tasks.add(runningTaskInfo);
        }
    }

    public final boolean containsPackage(String pkgName) {
        // Does a substring test on the comma-joined list rather than an exact element match, and
        // returns false when no package list has been set.
        return packageNames != null ? packageNames.contains(pkgName) : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processName);
        dest.writeString(packageNames);
        dest.writeInt(pid);
        appProcessInfo.writeToParcel(dest, flags);
        dest.writeList(services);
        dest.writeList(tasks);
    }

}

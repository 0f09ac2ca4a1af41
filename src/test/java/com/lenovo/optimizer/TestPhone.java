/*
 * Stages apps, files, memory and receivers for the Robolectric tests, mostly by writing into the
 * shadow package manager of the running application. Tests call these in setup code before opening
 * an activity. install and installWithCache return what they created so that asserts can check it
 * later. meminfo sets a system property that the calling test's tearDown has to clear. broadcast
 * delivers an intent straight to the app's own manifest receivers found through these
 * registrations.
 */
package com.lenovo.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/**
 * The apps a test puts on the phone.
 */
public final class TestPhone {

    public static PackageInfo install(String pkg, String label, int flags) {
        // Version 1.0 and no APK path, for tests that only need a package to exist.
        return install(pkg, label, flags, "1.0", null);
    }

    /** A package of the version whose APK is the file at apk. */
    public static PackageInfo install(String pkg, String label, int flags, String version, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // The flags go into ApplicationInfo as given; every caller here passes 0.
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** A package whose data folder holds the given bytes of cache; gives its cache folder. */
    public static File installWithCache(String pkg, String label, int cacheBytes) throws IOException {
        // The data folder is named after the package inside Robolectric's temp folder, so each
        // package gets its own.
        File data = RuntimeEnvironment.getTempDirectory().create(pkg).toFile();
        // 10 bytes outside the cache folder, so the expected cache sizes equal cacheBytes alone
        // (3000 bytes shows as 3.00 kB).
        Files.write(new File(data, "prefs.xml").toPath(), new byte[10]);
        File cache = new File(data, "cache");
        cache.mkdirs();
        // With cacheBytes 0 the file is empty but the folder exists, and the cache tab leaves such
        // an app out.
        Files.write(new File(cache, "cached.bin").toPath(), new byte[cacheBytes]);
        PackageInfo info = install(pkg, label, 0);
        info.applicationInfo.dataDir = data.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Callers get the cache folder, not the data folder, so they can check that only the cache
        // was deleted.
        return cache;
    }

    /** The phone's memory: 2 GB, 500 MB free, 300 MB cached, in the meminfo file that optimizer.meminfo names. */
    public static void meminfo() throws IOException {
        File meminfo = new File(RuntimeEnvironment.getTempDirectory().create("phone").toFile(), "meminfo");
        // Three lines in the /proc/meminfo style; the free figure tests expect comes from 500000
        // kB free plus 300000 kB cached.
        Files.write(meminfo.toPath(), Arrays.asList("MemTotal: 2000000 kB", "MemFree: 500000 kB", "Cached: 300000 kB"));
        System.setProperty("optimizer.meminfo", meminfo.getPath());
    }

    /** An activity of the installed package in the launcher. */
    public static void launcher(String pkg) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is named pkg + ".Main", which needs no class of that name.
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** A file of the given bytes at the path in the folder (the phone's storage, a card), with its folders. */
    public static File store(File folder, String path, int bytes) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /** A broadcast receiver of the installed package for the actions, with data of the scheme when one is given. */
    public static void receiver(String pkg, String cls, String scheme, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Without a scheme the filter matches only intents that carry no data.
        if (scheme != null)
            filter.addDataScheme(scheme);
        // cls is appended to pkg, so it is a simple class name within the package.
        ComponentName name = new ComponentName(pkg, pkg + "." + cls);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(name);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(name, filter);
    }

    /**
     * The phone's broadcast to the app's own manifest receivers that the package manager finds for
     * it (Robolectric registers them without their data schemes, so a package:... intent misses).
     */
    public static void broadcast(Intent intent) throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        // Only receivers of the app's own package run, each as a fresh instance built by its
        // no-argument constructor and called on the current thread; receivers of other packages
        // found by the query are skipped.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0))
            if (info.activityInfo.packageName.equals(context.getPackageName()))
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(context, intent);
    }
}

package com.lenovo.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The apps a test puts on the phone, and waiting for the app's background loads.
 */
public final class TestPhone {

    public static PackageInfo install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** A broadcast receiver of the installed package for the actions, with data of the scheme when one is given. */
    public static void receiver(String pkg, String cls, String scheme, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        if (scheme != null)
            filter.addDataScheme(scheme);
        ComponentName name = new ComponentName(pkg, pkg + "." + cls);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(name);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(name, filter);
    }

    /** Runs the main thread until the condition holds; background tasks run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}

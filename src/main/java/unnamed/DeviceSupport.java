/*
 * Both steps only log: initialize sets a static flag, and optimize writes its line only after
 * initialize has run in this process.
 */
package unnamed;

import android.content.Context;

/**
 * Device set-up for the channel that ships the app on the device: initialize at the start,
 * optimize when the main screen opens.
 */
public final class DeviceSupport {

    private static boolean initialized = false;

    public static void initialize() {
        initialized = true;
        Logger.logInfo("DeviceSupport", "device initialized");
    }

    public static void optimize(Context context) {
        if (initialized)
            Logger.logInfo("DeviceSupport", "device optimize: " + context.getPackageName());
    }
}

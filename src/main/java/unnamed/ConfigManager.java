/*
 * A class-locked holder: init makes the config once and ignores later calls until destroy clears
 * it, and getConfig gives null before init and after destroy.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application's configuration between init and destroy.
 */
public final class ConfigManager {

    private static AppConfig config = null;

    public static synchronized void init(Context context) {
        if (config == null) {
            config = new AppConfig(context.getApplicationContext());
        }
    }

    public static synchronized AppConfig getConfig() {
        return config;
    }

    public static synchronized void destroy() {
        config = null;
    }
}

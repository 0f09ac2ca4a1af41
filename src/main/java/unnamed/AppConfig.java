/*
 * Keeps only the application context; its package-private constructor leaves ConfigManager to make
 * it.
 */
package unnamed;

import android.content.Context;

/**
 * The application's configuration, held by ConfigManager from start to destroy.
 */
public final class AppConfig {

    private final Context context;

    AppConfig(Context context) {
        this.context = context;
    }
}

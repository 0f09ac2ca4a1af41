/*
 * Holds the Context it was created with and declares no other members here.
 */
package unnamed;

import android.content.Context;

/**
 * The "galdevio_settings" service.
 */
public final class SettingsManager {

    private final Context context;

    public SettingsManager(Context context) {
        this.context = context;
    }
}

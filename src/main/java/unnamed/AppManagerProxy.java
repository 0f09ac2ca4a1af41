/*
 * Wraps two process-level calls: killing through the platform activity manager, and the root check
 * read from the application object.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import galdevio.app.GaldevioContext;

/**
 * The "galdevio_activity" service: the app's view of the activity manager.
 */
public final class AppManagerProxy {

    private final Context context;

    public AppManagerProxy(Context context) {
        this.context = context;
    }

    /**
     * Ends the package's processes, as the system ends a background app's.
     */
    public final void killProcess(String packageName) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
    }

    /**
     * true when the app has the rights over other apps that the root shell gives.
     */
    public final boolean isEnabled() {
        // The application object must be a GaldevioContext, or the cast throws ClassCastException.
        return ((GaldevioContext) context.getApplicationContext()).isRooted();
    }
}

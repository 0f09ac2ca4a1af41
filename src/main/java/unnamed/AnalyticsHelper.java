/*
 * A lazily made singleton; the context argument is neither kept nor read, and the lock makes
 * racing first calls share one instance.
 */
package unnamed;

import android.content.Context;

/**
 * One per process, got by the screens; they report to AnalyticsTracker itself.
 */
public final class AnalyticsHelper {

    private static AnalyticsHelper instance = null;

    private AnalyticsHelper() {
    }

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }
}

package unnamed;

import android.content.Context;

/**
 * One per process: the analytics tracker the screens report to.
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

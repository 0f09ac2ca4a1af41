package unnamed;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

/**
 * One per process: the analytics tracker the screens report to.
 */
public final class AnalyticsHelper {

    private static AnalyticsHelper instance = null;

    private final AnalyticsTracker tracker;

    private AnalyticsHelper() {
        tracker = AnalyticsTracker.getInstance();
    }

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }
}

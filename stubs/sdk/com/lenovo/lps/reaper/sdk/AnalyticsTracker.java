// Stand-in for the analytics SDK (com.lenovo.lps.reaper.sdk), which is not served: the members the app calls; it sends nothing.
package com.lenovo.lps.reaper.sdk;

import android.app.Activity;

public final class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Does nothing in this stub; no visit is recorded or sent.
     */
    public void trackResume(Activity activity) {
    }

    public void trackPause(Activity activity) {
    }
}

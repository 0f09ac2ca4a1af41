/*
 * Logging needs init and then start: start turns logging on only if init has stored a context, and
 * lines logged before that are dropped.
 */
package unnamed;

import android.content.Context;

/**
 * Event log of the framework. Lines go to Logger once start has run.
 */
public final class EventLogger {

    private static Context context = null;
    private static boolean started = false;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void start() {
        started = context != null;
    }

    public static void log(String tag, String msg) {
        if (started)
            Logger.logInfo(tag, msg);
    }
}

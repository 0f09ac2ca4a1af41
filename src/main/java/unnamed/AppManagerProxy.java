package unnamed;

import android.content.Context;

/**
 * The "galdevio_activity" service: the app's view of the activity manager.
 */
public final class AppManagerProxy {

    private final Context context;

    public AppManagerProxy(Context context) {
        this.context = context;
    }
}

/*
 * Stores the Context passed to its constructor in one final field.
 */
package unnamed;

import android.content.Context;

/**
 * The "galdevio_statusbar" service.
 */
public final class StatusBarController {

    private final Context context;

    public StatusBarController(Context context) {
        this.context = context;
    }
}

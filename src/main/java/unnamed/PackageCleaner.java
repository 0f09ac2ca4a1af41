package unnamed;

import android.content.Context;

/**
 * The "galdevio_package" service: package operations that need the system's rights.
 */
public class PackageCleaner {

    protected final Context context;

    public PackageCleaner(Context context) {
        this.context = context;
    }
}

package unnamed;

import android.content.Context;

/**
 * The package service under the name its root-checking callers use; "galdevio_package" is one.
 */
public class RootChecker extends PackageCleaner {

    public RootChecker(Context context) {
        super(context);
    }
}

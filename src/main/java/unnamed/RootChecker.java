package unnamed;

import android.content.Context;

/**
 * The package service under the name its root-checking callers use; "galdevio_package" is one.
 */
public class RootChecker extends PackageCleaner {

    public RootChecker(Context context) {
        super(context);
    }

    /**
     * true when the app's root shell answers as root.
     */
    public final boolean isRooted() {
        return ((ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root")).isDebugMode();
    }

    public final boolean hasRootPermission() {
        return isRooted();
    }
}

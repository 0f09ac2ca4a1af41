/*
 * Extends PackageCleaner with root checks and a pm-based uninstall, both working through the
 * parent's root shell.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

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
        return isSystemAppsVisible();
    }

    public final boolean hasRootPermission() {
        return isRooted();
    }

    /**
     * Uninstalls the package with pm through the root shell; pm answers "Failure [...]" when it
     * cannot.
     */
    public final void uninstallPackage(String packageName) throws OptimizerException {
        String failure;
        try {
            // The text pmFailure returns decides the outcome: empty means success, and any other
            // text becomes the exception message.
            failure = pmFailure(rootShell().getShell(), "pm uninstall " + packageName);
        } catch (IOException e) {
            // An I/O error on the shell is rethrown as OptimizerException carrying only its
            // message, so callers handle a single exception type.
            throw new OptimizerException(e.getMessage());
        }
        if (failure.length() > 0)
            throw new OptimizerException(failure);
    }
}

package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.io.IOException;

/**
 * The "galdevio_package" service: package operations that need the system's rights.
 */
public class PackageCleaner {

    protected final Context context;

    public PackageCleaner(Context context) {
        this.context = context;
    }

    /**
     * Enables or disables another app's component as the phone's pm does it, in the root shell.
     */
    public final void setComponentState(ComponentName component, int state) throws OptimizerException {
        ShellTerminal terminal = (ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root");
        ShellCommand command = new ShellCommand(terminal.getShell());
        try {
            command.run((state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "pm enable " : "pm disable ")
                    + component.flattenToString());
            command.close();
        } catch (IOException e) {
            throw new OptimizerException(e.getMessage());
        }
    }

    /**
     * System apps are shown where the root shell lets the app change them.
     */
    public final boolean isSystemAppsVisible() {
        return ((ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root")).isDebugMode();
    }

    /**
     * One app's cache is cleared where the root shell lets the app reach its folder.
     */
    public final boolean isSupported() {
        return isSystemAppsVisible();
    }

    /**
     * Removes the package's cache folder in the root shell, then tells the observer, when one is
     * given.
     */
    public final void clearCache(String packageName, IPackageDataObserver observer) throws OptimizerException {
        ShellTerminal terminal = (ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root");
        try {
            ShellCommand command = new ShellCommand(terminal.getShell());
            command.run("rm -r " + context.getPackageManager().getApplicationInfo(packageName, 0).dataDir + "/cache");
            command.close();
            if (observer != null)
                observer.onRemoveCompleted(packageName, true);
        } catch (PackageManager.NameNotFoundException | IOException | RemoteException e) {
            throw new OptimizerException(e.getMessage());
        }
    }
}

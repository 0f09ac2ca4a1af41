/*
 * Adapts the platform's package data observer binder stub: the final onRemoveCompleted forwards
 * every call to onPackageRemoved, so subclasses implement only that name.
 * PackageCleaner.clearCache calls it after its rm.
 */
package unnamed;

import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

/**
 * Observers of the package manager's calls.
 */
public final class ObserverSupport {

    /**
     * Told when the package manager has removed a package's data (its cache).
     */
    public abstract static class PackageDataObserverStub extends IPackageDataObserver.Stub {

        @Override
        public final void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
            onPackageRemoved(packageName, succeeded);
        }

        public abstract void onPackageRemoved(String packageName, boolean succeeded) throws RemoteException;
    }
}

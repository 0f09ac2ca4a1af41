/*
 * The callback shape for package moves; PackageCleaner.movePackage calls packageMoved from its
 * worker thread.
 */
package unnamed;

import android.os.RemoteException;

/**
 * Hears how one package move ended: returnCode 1 is success; -1 no room, -2 no such package, -3 a
 * system package, -4 forward-locked, -5 no such place to move to.
 */
public interface IPackageMoveObserver {

    void packageMoved(String packageName, int returnCode) throws RemoteException;

    /**
     * Has no members of its own; subclasses supply packageMoved.
     */
    abstract class Stub implements IPackageMoveObserver {
    }
}

/*
 * Declares the callback type that an install reports its end to; a subclass implements
 * onPackageInstalled to receive the package name and result code.
 */
package unnamed;

import android.os.RemoteException;

/**
 * 应用安装结果回调
 */
public final class PackageInstallListener {

    /**
     * Hears how one install ended: returnCode 1 is success, a negative code names the failure.
     */
    public abstract static class PackageInstallCallback {

        public abstract void onPackageInstalled(String packageName, int returnCode) throws RemoteException;
    }
}

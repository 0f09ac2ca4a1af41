package unnamed;

/**
 * The install callback under the name the APK manager gives it: a PackageInstallListener's.
 */
public final class PackageInstallCallback {

    public abstract static class Stub extends PackageInstallListener.PackageInstallCallback {
    }
}

package unnamed;

/**
 * The move observer under the name the internal move page gives it: an IPackageMoveObserver.
 */
public final class PackageMoveObserver {

    public abstract static class Stub extends IPackageMoveObserver.Stub {
    }
}

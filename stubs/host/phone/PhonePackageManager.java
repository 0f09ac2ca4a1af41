// Stand-in for the phone's package manager service where Robolectric's gives fixed numbers: the
// hidden package-size call measures the installed package's files (its code, its data folder and
// the cache folder in it), as the phone's installd does, and freeing storage removes the cache folders;
// the phone's media provider (PhoneMediaProvider) is found under its authority. Registered for all tests.
package phone;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The size call and the storage call share one view of the disk: a package's cache folder counts
 * only as cacheSize, since dataSize is the data folder's total minus it, and that folder is what
 * freeStorageAndNotify deletes, so sizes measured afterwards show cacheSize 0.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {

    /** The bytes of the regular files under the path. */
    private static long sizeOf(String path) {
        if (path == null || !new File(path).exists())
            return 0;
        try (Stream<Path> files = Files.walk(Paths.get(path))) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes the file, or the folder with all it holds. */
    public static void remove(File file) {
        if (!file.exists())
            return;
        try (Stream<Path> files = Files.walk(file.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The phone's media provider, which Robolectric's package manager does not know. */
    @Override
    @Implementation
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        if (!MediaStore.AUTHORITY.equals(name))
            return super.resolveContentProvider(name, flags);
        ProviderInfo info = new ProviderInfo();
        info.authority = name;
        info.name = PhoneMediaProvider.class.getName();
        info.packageName = "com.android.providers.media";
        info.exported = true;
        return info;
    }

    /** Frees all the storage it can: every installed package's cache folder goes, then the observer hears. */
    @Override
    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        for (ApplicationInfo info : RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications(0)) {
            if (info.dataDir != null)
                remove(new File(info.dataDir, "cache"));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The answer comes on the main thread, as the phone's binder call answers a while later. */
    @Override
    @Implementation
    protected void getPackageSizeInfoAsUser(String packageName, int userId,
            @ClassName("android.content.pm.IPackageStatsObserver") Object observer) {
        // userId is not used in this stub; the sizes come from the one installed package's folders
        // whichever user is asked for.
        final PackageStats stats = new PackageStats(packageName);
        boolean found;
        try {
            ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            stats.codeSize = sizeOf(info.sourceDir);
            stats.cacheSize = sizeOf(info.dataDir == null ? null : info.dataDir + "/cache");
            stats.dataSize = sizeOf(info.dataDir) - stats.cacheSize;
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        final boolean succeeded = found;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((IPackageStatsObserver) observer).onGetStatsCompleted(stats, succeeded);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

/*
 * Tests PackageLister's enabled and disabled lists, and PackageSizeCalculator's cache sizes. A
 * cache size is the bytes in the cache folder of a package's data folder, reported to a
 * CacheSizeListener through the main looper. Packages go into the shadow PackageManager with real
 * temp data folders, and results are awaited by polling the main looper. One calculator is also
 * checked over repeated scans and a single query made while a scan's results are still queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galdevio.app.Services;

@RunWith(RobolectricTestRunner.class)
public class PackageSizeCalculatorTest {

    private Context context;

    @Before
    public void setUp() {
        Services.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /** Installs the package with the given bytes in its data folder and in the cache folder in it. */
    private void install(String pkg, String label, int data, int cache) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Each package gets its own temp folder, so one package's files never count for another.
        info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().create(pkg).toString();
        shadowOf(context.getPackageManager()).installPackage(info);
        // prefs.xml lies outside cache, so its bytes must not count: Mail with 100 data and 3000
        // cache reports 3000.
        Files.write(new File(info.applicationInfo.dataDir, "prefs.xml").toPath(), new byte[data]);
        if (cache > 0) {
            new File(info.applicationInfo.dataDir, "cache").mkdirs();
            Files.write(new File(info.applicationInfo.dataDir, "cache/img.png").toPath(), new byte[cache]);
        }
    }

    /**
     * Waits at most 500 × 10 ms for the listener to add to done; on timeout it returns quietly and
     * the asserts that follow fail.
     */
    private static void waitFor(List<?> done) throws InterruptedException {
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsEnabledPackagesThroughTheFilter() throws Exception {
        install("com.example.mail", "Mail", 10, 0);
        install("com.example.maps", "Maps", 10, 0);
        install("com.example.frozen", "Frozen", 10, 0);
        context.getPackageManager().setApplicationEnabledSetting("com.example.frozen",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        PackageLister lister = new PackageLister(context);
        List<String> labels = new ArrayList<String>();
        // The filter is true only for maps, and maps is absent, so a true filter excludes a
        // package. frozen is absent because it is disabled, and startsWith keeps out packages this
        // test did not install.
        for (AppItem item : lister.listEnabled(info -> info.packageName.equals("com.example.maps"))) {
            if (item.getPackageName().startsWith("com.example."))
                labels.add(item.getLabel());
        }
        assertEquals("[Mail]", labels.toString());
        assertEquals(1, lister.listDisabled().size());
        assertEquals("com.example.frozen", lister.listDisabled().get(0).getPackageName());
    }

    @Test
    public void cacheSizesOfThePackagesThatHaveCache() throws Exception {
        install("com.example.mail", "Mail", 100, 3000);
        install("com.example.maps", "Maps", 200, 5000);
        install("com.example.clean", "Clean", 300, 0);
        final TreeMap<String, Long> caches = new TreeMap<String, Long>();
        final List<Boolean> finished = new ArrayList<Boolean>();
        // Results go into a TreeMap, so the map's string lists packages in name order whatever
        // order they arrive in.
        PackageSizeCalculator.CacheSizeListener listener = new PackageSizeCalculator.CacheSizeListener() {
            @Override
            public void onItem(PackageSizeCalculator.PackageCacheInfo info) {
                caches.put(info.packageName, info.cacheSize);
            }

            @Override
            public void onPackageResult(String packageName, boolean succeeded) {
            }

            @Override
            public void onFinished() {
                finished.add(true);
            }
        };
        // calculateAll reports only packages whose cache is above 0, so clean is absent; 3000 +
        // 5000 = 8000.
        new PackageSizeCalculator(context).calculateAll(listener);
        waitFor(finished);
        assertEquals("{com.example.mail=3000, com.example.maps=5000}", caches.toString());
        long total = 0;
        for (long size : caches.values())
            total += size;
        assertEquals(8000, total);

        caches.clear();
        finished.clear();
        PackageSizeCalculator calculator = new PackageSizeCalculator(context);
        // A package asked for by name is reported even when its cache is 0.
        calculator.calculateFor(listener, "com.example.clean");
        waitFor(finished);
        assertEquals("{com.example.clean=0}", caches.toString());

        // the same calculator scans again, twice, and answers a single query while a scan reports
        for (int scan = 0; scan < 2; scan++) {
            caches.clear();
            finished.clear();
            calculator.calculateAll(listener);
            waitFor(finished);
            assertEquals("{com.example.mail=3000, com.example.maps=5000} 1", caches + " " + finished.size());
        }
        caches.clear();
        finished.clear();
        calculator.calculateAll(listener);
        // Waits until the scan has posted to the main looper, which then stops being idle.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        // the scan's requests go out; their results are still queued when the single query comes
        shadowOf(Looper.getMainLooper()).runOneTask();
        calculator.calculateFor(listener, "com.example.mail");
        shadowOf(Looper.getMainLooper()).idle();
        // mail's single query still gives 3000, and maps is not lost; finished is 2, once for the
        // scan and once for the query.
        assertEquals("{com.example.mail=3000, com.example.maps=5000}", caches.toString());
        assertEquals(2, finished.size());
    }
}

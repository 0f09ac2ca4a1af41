/*
 * Tests GaldevioApplication's service lookup and its root check. Five galdevio_ names must each
 * give a service of the expected type, the same instance from the application and from an
 * activity; platform names must still work and unknown ones give null. The root check is driven by
 * the optimizer.su property, which names the su program to run.
 */
package galdevio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppManagerProxy;
import unnamed.PackageCleaner;
import unnamed.RootChecker;
import unnamed.SettingsManager;
import unnamed.ShellTerminal;
import unnamed.StatusBarController;

@RunWith(RobolectricTestRunner.class)
public class ServiceRegistryTest {

    /**
     * The su path at startup, restored after each test.
     */
    private final String su = System.getProperty("optimizer.su");

    @After
    public void restoreSu() {
        System.setProperty("optimizer.su", su);
    }

    @Test
    public void eachNameGivesOneSharedServiceOnAppAndActivity() {
        GaldevioApplication app = (GaldevioApplication) RuntimeEnvironment.getApplication();
        GaldevioActivity activity = Robolectric.buildActivity(GaldevioActivity.class).create().get();
        String[] names = { "galdevio_package", "galdevio_activity", "galdevio_settings", "galdevio_statusbar", "galdevio_root" };
        Class<?>[] types = { RootChecker.class, AppManagerProxy.class, SettingsManager.class, StatusBarController.class, ShellTerminal.class };
        for (int i = 0; i < names.length; i++) {
            Object service = app.getSystemService(names[i]);
            assertTrue(names[i], types[i].isInstance(service));
            assertSame(names[i], service, activity.getSystemService(names[i]));
        }
        // The typed getters return the same shared objects on both.
        assertSame(app.getPackageService(), activity.getPackageService());
        assertSame(app.getActivityService(), activity.getActivityService());
        // Platform service names are still answered alongside the custom ones.
        assertTrue(app.getSystemService(Activity.ACTIVITY_SERVICE) instanceof android.app.ActivityManager);
        assertNull(app.getSystemService("galdevio_unknown"));
    }

    @Test
    public void rootedOnlyWhenSuAnswersAsRoot() {
        GaldevioApplication app = (GaldevioApplication) RuntimeEnvironment.getApplication();
        // With the default su program the check answers as root; cat, which does not answer as
        // root, and a missing program both give false.
        assertTrue(app.isRooted());
        String su = System.getProperty("optimizer.su");
        try {
            System.setProperty("optimizer.su", "/bin/cat");
            assertFalse(app.isRooted());
            System.setProperty("optimizer.su", "/nonexistent/su");
            assertFalse(app.isRooted());
        } finally {
            System.setProperty("optimizer.su", su);
        }
    }
}

/*
 * Checks MoveAppsItem, the one-key item that offers to move apps to the SD card. It counts
 * installed apps whose install location allows external storage and that are not already on the
 * card, and its callback opens AppMgrMoveActivity. Without a working su binary, or with nothing to
 * move, the item is not offered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lenovo.optimizer.AppMgrMoveActivity;
import com.lenovo.optimizer.TestPhone;
import com.lenovo.optimizer.onekey.OneKeyItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galdevio.app.Services;

@RunWith(RobolectricTestRunner.class)
public class MoveAppsItemTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Services.reset();
        // notes is internal only and game already has FLAG_EXTERNAL_STORAGE, so neither of them is
        // ever counted.
        app("com.example.notes", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 0);
        app("com.example.game", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
    }

    /**
     * TestPhone installs the package, then the install location is set on the PackageInfo stored
     * in the shadow, which the package manager returns on later queries.
     */
    private static void app(String pkg, int location, int flags) {
        TestPhone.install(pkg, pkg, flags);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.installLocation = location;
    }

    @Test
    public void theMovableAppsOnThePhoneAreOfferedAndOpenTheMoveScreen() {
        app("com.example.maps", PackageInfo.INSTALL_LOCATION_AUTO, 0);
        app("com.example.mail", PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 0);
        // A real started Activity is the context, so the start made by the callback can be read
        // from shadowOf(oneKey).getNextStartedActivity().
        Activity oneKey = Robolectric.buildActivity(Activity.class).setup().get();
        MoveAppsItem item = new MoveAppsItem(oneKey);
        assertTrue(item.isOptimizable());
        assertEquals(OneKeyItem.OptiStatus.WAITING, item.getOptiStatus());
        assertTrue(item.isOptimizable()); // a second scan counts the same apps
        OneKeyItem.ScanResult result = item.getScanResult();
        // Only maps (AUTO) and mail (PREFER_EXTERNAL) can move: 2.
        assertEquals("2 apps can move to the SD card", String.valueOf(result.getSummary()));
        result.invokeCallback();
        assertEquals(AppMgrMoveActivity.class.getName(),
                shadowOf(oneKey).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNothingToMoveOrWithoutRootItIsNotOffered() {
        assertFalse(new MoveAppsItem(context).isOptimizable());
        app("com.example.maps", PackageInfo.INSTALL_LOCATION_AUTO, 0);
        // The property names the su path the item checks; a path that does not exist makes the
        // item unoffered even though maps could move.
        String su = System.getProperty("optimizer.su");
        System.setProperty("optimizer.su", "/nonexistent/su");
        try {
            assertFalse(new MoveAppsItem(context).isOptimizable());
        } finally {
            System.setProperty("optimizer.su", su);
        }
    }
}

/*
 * Drives the one-key widget from placement to clean under Robolectric. Placing a widget starts
 * WidgetUpdateService, which the test runs by hand to draw it. A second widget's update is
 * dropped, so only the refresh after the clean can draw it. Tapping the first widget starts
 * CleanViewService, whose toast, recorded root command and refresh are then checked in turn.
 */
package com.lenovo.optimizer.shortcut;

import static com.lenovo.optimizer.TestPhone.installWithCache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import galdevio.app.Services;
import galdevio.app.Wait;
import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() {
        Services.reset();
        RootPhone.reset();
    }

    /**
     * Reads the background image from the view the shadow manager holds for that widget id; a null
     * drawable means nothing has drawn it yet.
     */
    private ImageView image(int widget) {
        return (ImageView) widgets.getViewFor(widget).findViewById(R.id.bkg_image);
    }

    @Test
    public void theWidgetShowsTheOneKeyButtonWhoseTapCleansAndRefreshesIt() throws Exception {
        File cache = installWithCache("com.example.mail", "Mail", 3000);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.mail")
                .applicationInfo.installLocation = PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget_onekey);
        // Robolectric only records the service start, so the intent is fetched here and the
        // service is built and started by hand with startId 1.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(WidgetUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(WidgetUpdateService.class, update).create().startCommand(0, 1);
        assertNotNull(image(first).getDrawable());

        // a widget placed since is drawn again by the clean's refresh
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget_onekey);
        // The second widget's update intent is taken off the queue and never run, leaving its
        // image empty until the clean's refresh.
        shadowOf(app).getNextStartedService();
        assertNull(image(second).getDrawable());
        widgets.getViewFor(first).findViewById(R.id.widget_onekey).performClick();
        Intent clean = shadowOf(app).getNextStartedService();
        assertEquals("widget", clean.getStringExtra("onekey_launcher"));
        CleanViewService service = Robolectric.buildService(CleanViewService.class, clean).create()
                .startCommand(0, 1).get();
        Wait.until(() -> shadowOf(service).isStoppedBySelf(), 100);
        // The 3000 given to installWithCache appears here as 3.00 kB freed for one app.
        assertEquals("Cache of 1 apps cleared, 3.00 kB freed\nUSB debugging notice turned off",
                String.valueOf(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText()));
        // The clean records one rm of the cache folder in RootPhone's journal; the folder is
        // checked as gone only after RootPhone.apply(app).
        assertEquals(Arrays.asList("rm -r " + cache.getPath()), RootPhone.journal());
        RootPhone.apply(app);
        assertFalse(cache.exists());
        assertNotNull(image(second).getDrawable());
    }
}

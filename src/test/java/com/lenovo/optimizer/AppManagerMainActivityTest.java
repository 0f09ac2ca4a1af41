package com.lenovo.optimizer;

import static com.lenovo.optimizer.AppManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class AppManagerMainActivityTest {

    private static final long FREE = 500L * 4096;

    @Before
    public void setUp() throws Exception {
        freshPhone(FREE);
        install("com.example.mail", "Mail", "2.0", 3000, false);
        install("com.example.maps", "Maps", "v1.5", 5000, false);
    }

    @After
    public void tearDown() {
        rooted();
    }

    @Test
    public void userAndSystemTabsSwitchAndTheListTurnsIntoAGrid() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        View userTab = screen.findViewById(R.id.tab_btn_user_app);
        View systemTab = screen.findViewById(R.id.tab_btn_system_app);
        ViewGroupPages pages = new ViewGroupPages(screen);
        assertTrue(userTab.isSelected());
        assertEquals(View.VISIBLE, pages.user().getVisibility());
        assertEquals(View.GONE, pages.system().getVisibility());

        systemTab.performClick();
        assertTrue(systemTab.isSelected());
        assertFalse(userTab.isSelected());
        assertEquals(View.GONE, pages.user().getVisibility());
        assertEquals(View.VISIBLE, pages.system().getVisibility());

        userTab.performClick();
        ListView list = userList(screen);
        screen.findViewById(R.id.title_bar_sequence).performClick();
        GridView grid = (GridView) pages.user().findViewById(R.id.apps_grid);
        until(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, screen.getSharedPreferences("appmanager_setting", 0).getInt("appmgr_sequence", 0));
    }

    @Test
    public void userAppsAreCountedWithTheFreeSpaceAndTheSelectedSize() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        View page = new ViewGroupPages(screen).user();
        ListView list = userList(screen);
        // largest APK first
        assertEquals(0, positionOf(list, "Maps"));
        assertEquals("2", shown(page.findViewById(R.id.app_installed_count)));
        assertEquals(Formatter.formatFileSize(screen, FREE), shown(page.findViewById(R.id.info_internal_storage)));

        tap(list, positionOf(list, "Maps"));
        tap(list, positionOf(list, "Mail"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.appmgr_thrift_space_layout).getVisibility());
        assertEquals(Formatter.formatFileSize(screen, 8000), shown(page.findViewById(R.id.appmgr_thrift_space_count)));
        tap(list, positionOf(list, "Maps"));
        tap(list, positionOf(list, "Mail"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.appmgr_app_install_layout).getVisibility());
    }

    private ListView userList(AppManagerMainActivity screen) throws Exception {
        ListView list = (ListView) new ViewGroupPages(screen).user().findViewById(R.id.list);
        until(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void theSelectedAppsApksAreBackedUpToStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "Mail"));
        tap(list, positionOf(list, "Maps"));
        screen.findViewById(R.id.btn_backup).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "safecenter/app");
        until(() -> "2 apps backed up to safecenter/app/".equals(toast()));
        assertEquals(3000, new File(folder, "Mail_V2.0.apk").length());
        assertEquals(5000, new File(folder, "Maps_v1.5.apk").length());
    }

    @Test
    public void withRootTheSelectedAppsAreUninstalledAndTheirLeftoversDeleted() throws Exception {
        install("com.tencent.mm", "WeChat", "8.0", 1000, false);
        File leftover = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
        leftover.mkdirs();
        Files.write(new File(leftover, "voice.amr").toPath(), new byte[2048]);
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "WeChat"));
        tap(list, positionOf(list, "Mail"));
        screen.findViewById(R.id.btn_uninstall).performClick();
        assertEquals("Uninstall the 2 selected apps?", dialogMessage());
        confirm();
        assertEquals("[pm uninstall com.tencent.mm, pm uninstall com.example.mail]", RootPhone.journal().toString());
        assertFalse(leftover.exists());
        Notification notification = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Leftover files of WeChat deleted (2.05 kB)", String.valueOf(notification.tickerText));

        RootPhone.apply(screen);
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, positionOf(list, "Maps"));
        assertEquals("2 apps uninstalled, 4.00 kB freed", toast());
        assertEquals("1", shown(new ViewGroupPages(screen).user().findViewById(R.id.app_installed_count)));
    }

    @Test
    public void withoutRootTheSystemUninstallScreenIsAskedFor() throws Exception {
        noRoot();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "Maps"));
        screen.findViewById(R.id.btn_uninstall).performClick();
        confirm();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, asked.getAction());
        assertEquals("package:com.example.maps", asked.getDataString());
        assertTrue(RootPhone.journal().isEmpty());
    }

    @Test
    public void nothingSelectedIsToldForBackupAndUninstall() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        userList(screen);
        screen.findViewById(R.id.btn_backup).performClick();
        until(() -> "Select at least one app to \u5907\u4efd".equals(toast()));
        screen.findViewById(R.id.btn_uninstall).performClick();
        until(() -> "Select at least one app to \u5378\u8f7d".equals(toast()));
    }

    /** The two pages in the tab container, user apps first. */
    static final class ViewGroupPages {
        private final android.view.ViewGroup container;

        ViewGroupPages(AppManagerMainActivity screen) {
            container = (android.view.ViewGroup) screen.findViewById(R.id.tab_content);
        }

        View user() {
            return container.getChildAt(0);
        }

        View system() {
            return container.getChildAt(1);
        }
    }
}

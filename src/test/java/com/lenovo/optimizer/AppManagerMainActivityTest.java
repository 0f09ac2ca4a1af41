/*
 * Exercises the main app manager screen, which lists user apps on the first page of tab_content
 * and removable system apps on the second, each page with backup and uninstall buttons. Tests
 * install apps with given APK sizes through AppManagerFixture, start the activity, tap rows and
 * press buttons. They then read toasts, dialogs, progress text, notifications, files on external
 * storage and the RootPhone journal of shell commands. RootPhone.hold() and release() bracket the
 * moments when the screen must show progress while the shell is still busy. Without root, the
 * screen falls back to the system delete screen or to root tips and dialogs.
 */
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
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class AppManagerMainActivityTest {

    /**
     * 500 blocks of 4096 bytes make 2,048,000 bytes in all; the storage label must show this
     * amount as Formatter formats it.
     */
    private static final long FREE = 500L * 4096;

    @Before
    public void setUp() throws Exception {
        freshPhone(FREE);
        install("com.example.mail", "Mail", "2.0", 3000, false);
        // The Maps APK, at 5000 bytes, is larger than Mail's 3000, which puts Maps first in the
        // user list.
        install("com.example.maps", "Maps", "v1.5", 5000, false);
    }

    @After
    public void tearDown() {
        // Gives root back after each test, since some tests take it away with noRoot().
        rooted();
    }

    @Test
    public void userAndSystemTabsSwitchAndTheListTurnsIntoAGrid() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        View userTab = screen.findViewById(R.id.tab_btn_user_app);
        View systemTab = screen.findViewById(R.id.tab_btn_system_app);
        assertTrue(userTab.isSelected());
        // The user tab is selected at the start: its page is visible and the system page is gone.
        assertEquals(View.VISIBLE, page(screen, 0).getVisibility());
        assertEquals(View.GONE, page(screen, 1).getVisibility());

        systemTab.performClick();
        assertTrue(systemTab.isSelected());
        assertFalse(userTab.isSelected());
        assertEquals(View.GONE, page(screen, 0).getVisibility());
        assertEquals(View.VISIBLE, page(screen, 1).getVisibility());

        userTab.performClick();
        ListView list = userList(screen);
        // The sequence button swaps the list for a grid and saves the choice as 1 under
        // appmgr_sequence in appmanager_setting.
        screen.findViewById(R.id.title_bar_sequence).performClick();
        GridView grid = (GridView) page(screen, 0).findViewById(R.id.apps_grid);
        until(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, screen.getSharedPreferences("appmanager_setting", 0).getInt("appmgr_sequence", 0));
    }

    @Test
    public void theGridSortsManyAppsThatShareNames() throws Exception {
        // Thirty apps share two labels, 15 of each: even i are Notes and odd i are Clock, with APK
        // sizes from 2000 down to 1971.
        for (int i = 0; i < 30; i++)
            install("com.example.app" + i, i % 2 == 0 ? "Notes" : "Clock", "1.0", 2000 - i, false);
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        userList(screen);
        screen.findViewById(R.id.title_bar_sequence).performClick();
        GridView grid = (GridView) page(screen, 0).findViewById(R.id.apps_grid);
        until(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        // With Mail and Maps there are 32 items. Sorted by label, Clock fills 0 to 14, Mail and
        // Maps take 15 and 16, and Notes fills 17 to 31, so the first item is Clock and the last
        // is Notes.
        assertEquals("Clock", ((unnamed.AppItem) grid.getAdapter().getItem(0)).getLabel());
        assertEquals("Notes", ((unnamed.AppItem) grid.getAdapter().getItem(31)).getLabel());
    }

    @Test
    public void userAppsAreCountedWithTheFreeSpaceAndTheSelectedSize() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        View page = page(screen, 0);
        ListView list = userList(screen);
        // largest APK first
        assertEquals(0, positionOf(list, "Maps"));
        // The installed count and the free space text are read before any row is tapped.
        assertEquals("2", shown(page.findViewById(R.id.app_installed_count)));
        assertEquals(Formatter.formatFileSize(screen, FREE), shown(page.findViewById(R.id.info_internal_storage)));

        // Checking both rows sums their APK sizes, 5000 + 3000 = 8000 bytes, into the space the
        // selection would free.
        tap(list, positionOf(list, "Maps"));
        tap(list, positionOf(list, "Mail"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.appmgr_thrift_space_layout).getVisibility());
        assertEquals(Formatter.formatFileSize(screen, 8000), shown(page.findViewById(R.id.appmgr_thrift_space_count)));
        // Tapping both rows again unchecks them, and with nothing selected the install layout is
        // shown again.
        tap(list, positionOf(list, "Maps"));
        tap(list, positionOf(list, "Mail"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.appmgr_app_install_layout).getVisibility());
    }

    private ListView userList(AppManagerMainActivity screen) throws Exception {
        ListView list = (ListView) page(screen, 0).findViewById(R.id.list);
        // The wait needs both an adapter and a visible list, since the list is filled after the
        // screen starts.
        until(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void theSelectedAppsApksAreBackedUpToStorage() throws Exception {
        // Backups need mounted external storage; without it the screen says there is nowhere to
        // back up to, as backupAndUninstallTellWhatStopsThem shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "Mail"));
        tap(list, positionOf(list, "Maps"));
        screen.findViewById(R.id.btn_backup).performClick();
        // Copies go to safecenter/app on external storage. Each is named with the label, an
        // underscore, then the version with a V in front unless the version already starts with v:
        // 2.0 gives Mail_V2.0.apk and v1.5 gives Maps_v1.5.apk.
        File folder = new File(Environment.getExternalStorageDirectory(), "safecenter/app");
        until(() -> "2 apps backed up to safecenter/app/".equals(toast()));
        // Each copy has the byte length that install gave the app's APK.
        assertEquals(3000, new File(folder, "Mail_V2.0.apk").length());
        assertEquals(5000, new File(folder, "Maps_v1.5.apk").length());
    }

    @Test
    public void withRootTheSelectedAppsAreUninstalledAndTheirLeftoversDeleted() throws Exception {
        // This app has files on storage to delete besides its APK.
        File leftover = weChatWithLeftovers();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "WeChat"));
        tap(list, positionOf(list, "Mail"));
        screen.findViewById(R.id.btn_uninstall).performClick();
        // Uninstalling asks first, naming how many apps are selected.
        assertEquals("Uninstall the 2 selected apps?", dialogMessage());
        // the screen shows the progress while the phone is still busy uninstalling
        RootPhone.hold();
        try {
            confirm();
            until(() -> "Uninstalling \"WeChat\"".equals(progress()));
            // While the shell is held, no command has run and the leftovers are still on storage,
            // yet the progress already names the first app.
            assertTrue(RootPhone.journal().isEmpty());
            assertTrue(leftover.exists());
        } finally {
            // Release sits in finally so that a failed check does not leave the shell held for the
            // waits that follow.
            RootPhone.release();
        }
        until(() -> RootPhone.journal().size() == 2);
        // Both uninstalls ran in the order the rows were checked, not in the list's size order,
        // and the leftover folder is gone.
        assertEquals("[pm uninstall com.tencent.mm, pm uninstall com.example.mail]", RootPhone.journal().toString());
        assertFalse(leftover.exists());
        Notification notification = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The ticker gives the leftover size: the 2048 bytes of voice.amr format as 2.05 kB.
        assertEquals("Leftover files of WeChat deleted (2.05 kB)", String.valueOf(notification.tickerText));

        // After RootPhone.apply is called with the screen, the list is expected to drop the
        // uninstalled rows, leaving only Maps.
        RootPhone.apply(screen);
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, positionOf(list, "Maps"));
        // The freed size adds the two APKs, 1000 + 3000 = 4000 bytes, shown as 4.00 kB.
        assertEquals("2 apps uninstalled, 4.00 kB freed", toast());
        assertEquals("1", shown(page(screen, 0).findViewById(R.id.app_installed_count)));
    }

    @Test
    public void withoutRootTheSystemUninstallScreenIsAskedFor() throws Exception {
        noRoot();
        File leftover = weChatWithLeftovers();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "Maps"));
        tap(list, positionOf(list, "WeChat"));
        screen.findViewById(R.id.btn_uninstall).performClick();
        confirm();
        Set<String> asked = new TreeSet<String>();
        // Each poll takes the next started activity, if there is one, and records its action and
        // data. The TreeSet makes the check independent of the order in which the two delete
        // screens were asked for.
        until(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null)
                asked.add(next.getAction() + " " + next.getDataString());
            return asked.size() == 2;
        });
        assertEquals("[" + Intent.ACTION_DELETE + " package:com.example.maps, " + Intent.ACTION_DELETE + " package:com.tencent.mm]",
                asked.toString());
        // No pm command runs without root.
        assertTrue(RootPhone.journal().isEmpty());
        // the user may still keep the app: its files stay
        assertTrue(leftover.exists());
    }

    @Test
    public void anUninstallThePhoneRefusesEndsItsProgressAndKeepsTheAppsFiles() throws Exception {
        File leftover = weChatWithLeftovers();
        // The app is marked as a device admin before the screen starts, so the phone refuses its
        // uninstall.
        RootPhone.deviceAdmin("com.tencent.mm");
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "WeChat"));
        screen.findViewById(R.id.btn_uninstall).performClick();
        confirm();
        // After the refusal, the screen starts the system delete screen for that package. The test
        // waits for it, then idles the main looper so that pending UI work runs.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("package:com.tencent.mm", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idle, the progress is gone, the failure has been told and the
        // leftovers remain.
        assertEquals(null, progress());
        assertEquals("The operation failed", toast());
        assertTrue(leftover.exists());
    }

    /** WeChat, whose files on the phone's storage the leftover list knows. */
    private static File weChatWithLeftovers() throws Exception {
        install("com.tencent.mm", "WeChat", "8.0", 1000, false);
        // A 2048-byte file in this folder on external storage is what the leftover list is
        // expected to find for the package.
        File leftover = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
        leftover.mkdirs();
        Files.write(new File(leftover, "voice.amr").toPath(), new byte[2048]);
        return leftover;
    }

    @Test
    public void backupAndUninstallTellWhatStopsThem() throws Exception {
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        // With nothing selected, both buttons only show a toast; their texts end in escaped words,
        // which the test matches as they stand.
        screen.findViewById(R.id.btn_backup).performClick();
        until(() -> "Select at least one app to \u5907\u4efd".equals(toast()));
        screen.findViewById(R.id.btn_uninstall).performClick();
        until(() -> "Select at least one app to \u5378\u8f7d".equals(toast()));

        tap(list, positionOf(list, "Maps"));
        screen.findViewById(R.id.btn_backup).performClick();
        // External storage is not mounted in this test, so a backup with an app selected stops at
        // the storage check.
        until(() -> "No storage to back up to".equals(toast()));
        // The data directory is then given 100000 blocks, one free and one available, and the next
        // press ends with the free-space message instead.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1, 1);
        screen.findViewById(R.id.btn_backup).performClick();
        until(() -> "Not enough free space for the backup".equals(toast()));
    }

    /** The system apps tab over a gallery that can go, a service without icon and the phone app. */
    private ListView systemList(AppManagerMainActivity screen) throws Exception {
        // The system tab is selected before its page's list is awaited.
        screen.findViewById(R.id.tab_btn_system_app).performClick();
        ListView list = (ListView) page(screen, 1).findViewById(R.id.list);
        until(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static void installSystemApps() throws Exception {
        // Gallery has a launcher entry, Service has none, and com.android.phone has one; the tests
        // below expect only Gallery to be listed.
        install("com.example.gallery", "Gallery", "1.0", 4000, true);
        TestPhone.launcher("com.example.gallery");
        install("com.example.service", "Service", "1.0", 100, true);
        install("com.android.phone", "Phone", "1.0", 100, true);
        TestPhone.launcher("com.android.phone");
    }

    @Test
    public void removableSystemAppsAreListedWithTheRootTipWithoutRoot() throws Exception {
        installSystemApps();
        noRoot();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = systemList(screen);
        // Of the three system apps, only Gallery is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, positionOf(list, "Gallery"));
        View tip = page(screen, 1).findViewById(R.id.title_bar_tip_layout);
        // Without root, the page shows its tip bar, and uninstall leads to the root-lost dialog
        // instead of the shell.
        until(() -> tip.getVisibility() == View.VISIBLE);

        tap(list, 0);
        page(screen, 1).findViewById(R.id.btn_uninstall).performClick();
        assertEquals(screen.getString(R.string.autorun_dialog_msg_root_lost), dialogMessage());
    }

    @Test
    public void theSelectedSystemAppsAreDisabledThroughTheRootShell() throws Exception {
        installSystemApps();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = systemList(screen);
        View disable = page(screen, 1).findViewById(R.id.btn_uninstall);
        // With nothing selected, the disable button only asks for a choice.
        disable.performClick();
        until(() -> "Select at least one app to \u5378\u8f7d".equals(toast()));

        tap(list, 0);
        disable.performClick();
        // On this tab, the confirmation speaks of disabling system apps.
        assertEquals("Disable the 1 selected system apps?", dialogMessage());
        // the screen shows the progress while the phone is still busy disabling, and tells of the end after it
        RootPhone.hold();
        try {
            confirm();
            until(() -> "Uninstalling \"Gallery\"".equals(progress()));
            assertTrue(RootPhone.journal().isEmpty());
            // Two more seconds on the main looper while the shell is held must not end the
            // progress: it lasts as long as the command does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("Uninstalling \"Gallery\"", progress());
        } finally {
            RootPhone.release();
        }
        // After release, the success toast comes, one pm disable has run, the progress is gone and
        // Gallery has left the list.
        until(() -> "1 system apps disabled".equals(toast()));
        assertEquals("[pm disable com.example.gallery]", RootPhone.journal().toString());
        assertEquals(null, progress());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void disablingThatRootIsRefusedForEndsWithTheFailure() throws Exception {
        installSystemApps();
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = systemList(screen);
        tap(list, 0);
        page(screen, 1).findViewById(R.id.btn_uninstall).performClick();
        // the phone refuses root when the disabling asks for it
        noRoot();
        confirm();
        until(() -> "The operation failed".equals(toast()));
        // Two seconds later, the failure is still the last toast and no progress shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("The operation failed", toast());
        assertEquals(null, progress());
        // Gallery stays listed, since nothing was disabled.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aBackupThatStopsEndsItsProgressAndSaysSo() throws Exception {
        // an app without a version name stops the copies, on either tab
        install("com.example.notes", "Notes", null, 2000, false);
        // Notes and Camera have no version name, one app on each tab.
        installSystemApps();
        install("com.example.camera", "Camera", null, 3000, true);
        TestPhone.launcher("com.example.camera");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "safecenter/app");
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        ListView list = userList(screen);
        tap(list, positionOf(list, "Mail"));
        // Mail is checked before Notes, and its copy is still written before the backup stops.
        tap(list, positionOf(list, "Notes"));
        screen.findViewById(R.id.btn_backup).performClick();
        until(() -> "The operation failed".equals(toast()));
        assertEquals(null, progress());
        assertEquals(3000, new File(folder, "Mail_V2.0.apk").length());

        // Toasts are cleared so that the wait below matches the system tab's own failure, not the
        // earlier one.
        ShadowToast.reset();
        ListView system = systemList(screen);
        tap(system, positionOf(system, "Gallery"));
        tap(system, positionOf(system, "Camera"));
        page(screen, 1).findViewById(R.id.btn_backup).performClick();
        until(() -> "The operation failed".equals(toast()));
        assertEquals(null, progress());
        // Gallery, checked before Camera, is copied in full before the stop.
        assertEquals(4000, new File(folder, "Gallery_V1.0.apk").length());
    }

    @Test
    public void theSelectedSystemAppsApksAreBackedUp() throws Exception {
        installSystemApps();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppManagerMainActivity screen = start(AppManagerMainActivity.class);
        tap(systemList(screen), 0);
        page(screen, 1).findViewById(R.id.btn_backup).performClick();
        // A system app's APK is copied under the same naming as a user app's.
        until(() -> "1 apps backed up to safecenter/app/".equals(toast()));
        assertEquals(4000, new File(Environment.getExternalStorageDirectory(), "safecenter/app/Gallery_V1.0.apk").length());
    }

    /** The pages in the tab container: the user apps first, then the system apps. */
    private static View page(AppManagerMainActivity screen, int tab) {
        // Index 0 is the user page and index 1 the system page.
        return ((ViewGroup) screen.findViewById(R.id.tab_content)).getChildAt(tab);
    }
}

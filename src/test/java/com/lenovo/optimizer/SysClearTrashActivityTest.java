/*
 * Exercises the three-tab trash screen (app caches, leftover folders and system junk) and the SD
 * card usage screen, on files written under Robolectric's temp and external storage folders.
 * start() opens the activity on the tab named by the "Tabindex" extra, and page() takes that tab's
 * view from tab_content. screen() turns a page into its sorted rows and bottom bar, so the asserts
 * don't depend on list order. check() toggles rows by name before the clear button is pressed, and
 * toast() reads back the result message. Root clearing only records commands in RootPhone's
 * journal, which RootPhone.apply has to run; setUp resets that journal and Services, and tearDown
 * restores the su property.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.install;
import static com.lenovo.optimizer.TestPhone.installWithCache;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lenovo.optimizer.database.RemanetFileListDatabase;

import galdevio.app.Services;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import phone.RootPhone;
import unnamed.AppRecord;
import unnamed.XmlDatabaseDefinition;

@RunWith(RobolectricTestRunner.class)
public class SysClearTrashActivityTest {

    private File storage;
    /**
     * Saved when the instance is built so tearDown can restore it after a test points it at a
     * missing su.
     */
    private final String su = System.getProperty("optimizer.su");

    @Before
    public void setUp() {
        Services.reset();
        RootPhone.reset();
        // Leftover and junk files are written beneath this folder.
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        System.setProperty("optimizer.su", su);
    }

    private static ActivityController<SysClearTrashActivity> start(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SysClearTrashActivity.class);
        // In these tests, 0 opens the cache tab, 1 the leftover tab and 2 the system junk tab.
        intent.putExtra("Tabindex", tab);
        return Robolectric.buildActivity(SysClearTrashActivity.class, intent).setup();
    }

    private static View page(SysClearTrashActivity activity, int tab) {
        // The child of tab_content at the tab index is that tab's page; pages of other tabs stay
        // in the container, hidden.
        return ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(tab);
    }

    /** The page's rows (name, content, check box or button), sorted, then the bottom bar. */
    private static String screen(View page) {
        ListView list = (ListView) page.findViewById(R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.ckb_sysclear_system_checked);
            Button button = (Button) row.findViewById(R.id.btn_delete);
            // A row shows its delete button's text in <> when it has one (cache rows without
            // root), otherwise its check box state, or nothing when the box is hidden.
            rows.add(((TextView) row.findViewById(R.id.txt_sysclear_system_name)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.txt_sysclear_system_content)).getText()
                    + (button != null ? " <" + button.getText() + ">" : box.getVisibility() != View.VISIBLE ? "" : box.isChecked() ? " [x]" : " [ ]"));
        }
        // Sorting makes rows comparable whatever order the adapter uses; with no rows the result
        // starts with an empty line, as in "\n0 apps have cache ...".
        Collections.sort(rows);
        // Robolectric's ViewAnimator keeps a displayed index of its own: TextSwitcher writes each text into its second view
        TextSwitcher size = (TextSwitcher) page.findViewById(R.id.bottom_bar_text_right);
        return String.join("\n", rows) + "\n" + ((TextView) page.findViewById(R.id.bottom_bar_text_left)).getText() + " | "
                + ((TextView) size.getChildAt(1)).getText() + " | " + ((Button) page.findViewById(R.id.sysclear_btn_clear)).getText();
    }

    /** Clicks the check box of the row whose name starts with the label. */
    private static void check(View page, String label) {
        ListView list = (ListView) page.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Every row whose name starts with the label is clicked, so a label that matches two
            // rows toggles both.
            if (((TextView) row.findViewById(R.id.txt_sysclear_system_name)).getText().toString().startsWith(label))
                row.findViewById(R.id.ckb_sysclear_system_checked).performClick();
        }
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void write(File file, int bytes) throws Exception {
        // Creates missing parent folders first, so deep paths such as DCIM/.thumbnails work in an
        // empty storage folder.
        file.getParentFile().mkdirs();
        // Zero bytes of the given length, so sizes in the expected text equal the byte counts.
        Files.write(file.toPath(), new byte[bytes]);
    }

    @Test
    public void cacheTabWithRootClearsTheCheckedAppsThroughThePackageService() throws Exception {
        File mail = installWithCache("com.example.mail", "Mail", 3000);
        File maps = installWithCache("com.example.maps", "Maps", 5000);
        // An app with an empty cache folder is left out of the list: only Mail and Maps show.
        installWithCache("com.example.clean", "Clean", 0);
        SysClearTrashActivity activity = start(0).get();
        final View page = page(activity, 0);
        // The content view shows once the cache scan has finished.
        until(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // Every app with cache starts checked; 8.00 kB is 3000 + 5000 bytes in units of 1000.
        assertEquals("Mail, 3.00 kB [x]\nMaps, 5.00 kB [x]\n2 apps have cache | 8.00 kB | Clean (2)", screen(page));

        // check toggles, so this unchecks Maps, and the total falls to Mail's 3.00 kB with Clean
        // (1).
        check(page, "Maps");
        assertEquals("Mail, 3.00 kB [x]\nMaps, 5.00 kB [ ]\n2 apps have cache | 3.00 kB | Clean (1)", screen(page));
        page.findViewById(R.id.sysclear_btn_clear).performClick();
        // Only the checked Mail is cleared; unchecked Maps stays listed.
        assertEquals("Cleaned 1, freed 3.00 kB", toast());
        assertEquals("Maps, 5.00 kB [ ]\n1 apps have cache | 0 B | Clean (0)", screen(page));
        // Root clearing records a single rm -r of Mail's cache folder and leaves Maps' folder
        // alone.
        assertEquals(Arrays.asList("rm -r " + mail.getPath()), RootPhone.journal());
        // Running the journal is what deletes the folder; until then both caches exist.
        RootPhone.apply(activity);
        assertFalse(mail.exists());
        assertTrue(maps.exists());
    }

    @Test
    public void cacheTabWithoutRootFreesAllCacheOrOpensTheAppsDetails() throws Exception {
        // Without root, the rows carry a Clear button instead of a check box, and the bottom
        // button has no count.
        System.setProperty("optimizer.su", "/nonexistent/su");
        File mail = installWithCache("com.example.mail", "Mail", 3000);
        File maps = installWithCache("com.example.maps", "Maps", 5000);
        ActivityController<SysClearTrashActivity> controller = start(0);
        final View page = page(controller.get(), 0);
        until(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Mail, 3.00 kB <Clear>\nMaps, 5.00 kB <Clear>\n2 apps have cache | 8.00 kB | Clean", screen(page));

        // a row's button opens the app's details; back on the screen, its row goes once its cache is cleared there
        ListView list = (ListView) page.findViewById(R.id.list);
        // Row 0 is Mail, as the package in the started intent confirms.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.mail", details.getDataString());
        // Deletes Mail's cache folder through PhonePackageManager, so the scan on resume finds
        // only Maps.
        phone.PhonePackageManager.remove(mail);
        // Resuming scans again, which drops Mail's row.
        controller.pause().resume();
        until(() -> list.getAdapter().getCount() == 1);

        // Without root, the clear button frees every remaining cache at once, here only Maps' 5000
        // bytes.
        page.findViewById(R.id.sysclear_btn_clear).performClick();
        assertEquals("Cleaned 1, freed 5.00 kB", toast());
        // The file can still exist when the toast shows, so the test waits for it to go.
        until(() -> !maps.exists());
        assertEquals("\n0 apps have cache | 0 B | Clean", screen(page));
    }

    @Test
    public void leftoverTabDeletesTheCheckedFoldersOfAppsNoLongerInstalled() throws Exception {
        // QQ and Baidu Maps have no installed package, so their folders are leftovers; Weibo is
        // installed below, so sina/weibo is not.
        write(new File(storage, "tencent/MobileQQ/log/a.log"), 1200);
        write(new File(storage, "baidu/map/tiles.dat"), 500);
        write(new File(storage, "sina/weibo/feed.dat"), 700);
        install("com.sina.weibo", "Weibo", 0);
        // Each record ties a folder under storage to an app name and a package.
        new RemanetFileListDatabase(RuntimeEnvironment.getApplication(), new XmlDatabaseDefinition(RuntimeEnvironment.getApplication()))
                .insertItems(new ArrayList<AppRecord>(Arrays.asList(new AppRecord("QQ", "tencent/MobileQQ", "com.tencent.mobileqq"),
                        new AppRecord("Baidu Maps", "baidu/map", "com.baidu.map"), new AppRecord("Weibo", "sina/weibo", "com.sina.weibo"))));
        // the leftover page scans once the tab host tells it that its tab button selected it
        SysClearTrashActivity activity = start(0).get();
        // Pressing the tab button, not the intent extra, is what selects the leftover page and
        // starts its scan.
        activity.findViewById(R.id.tab_btn_trash).performClick();
        assertEquals(1, activity.getCurrentTabIndex());
        assertEquals(View.GONE, page(activity, 0).getVisibility());
        final View page = page(activity, 1);
        // Two rows and a visible content view together mean the scan has ended.
        until(() -> ((ListView) page.findViewById(R.id.list)).getAdapter().getCount() == 2
                && page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // Rows read "name [folder size], Folder: path"; 1.70 kB is 1200 + 500 bytes.
        assertEquals("Baidu Maps [500 B], Folder: baidu/map [x]\nQQ [1.20 kB], Folder: tencent/MobileQQ [x]\n"
                + "Found 2. | 1.70 kB | Clean (2)", screen(page));

        // Unchecks Baidu Maps, so only QQ's folder is deleted.
        check(page, "Baidu");
        page.findViewById(R.id.sysclear_btn_clear).performClick();
        // The deletion ends in the background, so the test waits for the toast before reading it.
        until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Cleaned 1, freed 1.20 kB", toast());
        // The deleted row goes, and the unchecked one stays with Clean (0).
        assertEquals("Baidu Maps [500 B], Folder: baidu/map [ ]\nFound 1. | 0 B | Clean (0)", screen(page));
        assertFalse(new File(storage, "tencent/MobileQQ").exists());
        assertTrue(new File(storage, "baidu/map/tiles.dat").exists());
        // The folder of the installed Weibo is never touched.
        assertTrue(new File(storage, "sina/weibo/feed.dat").exists());
    }

    @Test
    public void systemJunkTabSortsTheJunkIntoGroupsAndDeletesTheCheckedOnes() throws Exception {
        // Four files, a .tmp, a .log, a .bin that does not count as junk and a thumbnail under
        // DCIM/.thumbnails, plus an empty folder below.
        write(new File(storage, "app/upload.tmp"), 100);
        write(new File(storage, "app/crash.log"), 200);
        write(new File(storage, "app/data.bin"), 300);
        write(new File(storage, "DCIM/.thumbnails/1.jpg"), 400);
        new File(storage, "app/empty").mkdirs();
        SysClearTrashActivity activity = start(2).get();
        final View page = page(activity, 2);
        // The bottom bar switches to "Junk..." once the scan has ended.
        until(() -> ((TextView) page.findViewById(R.id.bottom_bar_text_left)).getText().toString().startsWith("Junk"));
        // The thumbnail group counts the .thumbnails folder as a file too, so its size adds the
        // folder's own length, which depends on the file system.
        long thumbnails = 400 + new File(storage, "DCIM/.thumbnails").length();
        // An empty folder's size is likewise its own length, not zero.
        long empty = new File(storage, "app/empty").length();
        // LOST.DIR gets a row without a check box when none exists; Junk: 5 is 1 empty folder, 1
        // log, 1 temp file and 2 thumbnail entries, and 300 is the temp and log files' 100 + 200
        // bytes.
        assertEquals("Empty folders, Found 1 empty folders [x]\nLOST.DIR, No LOST.DIR found\nLogs, Has 1 files, (200 B). [x]\n"
                + "Temp files, Has 1 files, (100 B). [x]\nThumbnails, Has 2 files, (" + Formatter.formatFileSize(activity, thumbnails)
                + "). [x]\nJunk: 5. | " + Formatter.formatFileSize(activity, 300 + thumbnails + empty) + " | Clean", screen(page));

        // Unchecks Logs, leaving 4 entries to delete.
        check(page, "Logs");
        page.findViewById(R.id.sysclear_btn_clear).performClick();
        until(() -> ShadowToast.shownToastCount() > 0);
        // Cleaned 4 is the 5 found less the log, and the freed size leaves out its 200 bytes.
        assertEquals("Cleaned 4, freed " + Formatter.formatFileSize(activity, 100 + thumbnails + empty), toast());
        assertFalse(new File(storage, "app/upload.tmp").exists());
        // DCIM itself is gone, not only the thumbnail file.
        assertFalse(new File(storage, "DCIM").exists());
        assertFalse(new File(storage, "app/empty").exists());
        assertTrue(new File(storage, "app/crash.log").exists());
        // data.bin was never junk, and crash.log was unchecked.
        assertTrue(new File(storage, "app/data.bin").exists());
    }

    @Test
    public void sdCardScreenShowsUsedFreeAndTotal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdCardCleanActivity.class);
        // The SD card screen must be declared for the intent to resolve before the activity is
        // built from it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // Data directory stats: 1000 blocks, 400 free, 300 available; with Robolectric's 4096-byte
        // blocks the total is 4.10 MB, free is 400 blocks = 1.64 MB and used is 600 blocks = 2.46
        // MB, so free counts free blocks, not available ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        SdCardCleanActivity activity = Robolectric.buildActivity(SdCardCleanActivity.class, intent).setup().get();
        assertEquals("Used: 2.46 MB, free: 1.64 MB", ((TextView) activity.findViewById(R.id.sdcard_usage)).getText().toString());
        assertEquals("Total: 4.10 MB", ((TextView) activity.findViewById(R.id.sdcard_all)).getText().toString());
    }
}

/*
 * Runs the one-key optimize screen under Robolectric against a phone staged through TestPhone,
 * PhoneProcesses, RootPhone and the leftover-folder database, then reads back what the user would
 * see as one string. Each test stages the phone first and opens the activity through scan(), which
 * waits until the clear button row shows. It then compares the screen() output with the expected
 * rows and status line. Clearing as root only records shell commands in the RootPhone journal, and
 * RootPhone.apply has to run them before files on disk change. setUp resets the shared Services
 * and RootPhone state and writes the memory file, and tearDown undoes the two system properties
 * that tests may change.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.install;
import static com.lenovo.optimizer.TestPhone.installWithCache;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lenovo.optimizer.database.RemanetFileListDatabase;

import galdevio.app.Services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.PhoneProcesses;
import phone.RootPhone;
import unnamed.AdbNotifyItem;
import unnamed.AppRecord;
import unnamed.XmlDatabaseDefinition;

@RunWith(RobolectricTestRunner.class)
public class SysClearOneKeyActivity2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance so tearDown can put back the su path that the no-root test
     * replaces.
     */
    private final String su = System.getProperty("optimizer.su");
    private File storage;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        RootPhone.reset();
        // Robolectric's external storage folder; leftover folders are staged beneath it and
        // checked for deletion afterwards.
        storage = Environment.getExternalStorageDirectory();
        // Fixes total, free and cached memory, so the memory figures in the expected text stay the
        // same on every run.
        TestPhone.meminfo();
    }

    @After
    public void tearDown() {
        System.clearProperty("optimizer.meminfo");
        System.setProperty("optimizer.su", su);
    }

    /** Two apps running, one with cache, a leftover folder of an app no longer installed, an app that can move. */
    private File phone() throws Exception {
        File cache = installWithCache("com.example.mail", "Mail", 3000);
        // Mail stays internal only, so Maps, set to auto below, is the single app the move item
        // counts ("1 apps can move").
        location("com.example.mail", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        install("com.example.maps", "Maps", 0);
        location("com.example.maps", PackageInfo.INSTALL_LOCATION_AUTO);
        // Memory in kB for pids 101 and 102; after clearing, 10000 + 20000 kB shows as 30.72 MB
        // freed (30000 × 1024 bytes, in units of 1000).
        PhoneProcesses.setMemory(101, 10000);
        PhoneProcesses.setMemory(102, 20000);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("com.example.mail", 101, new String[] { "com.example.mail" }),
                new RunningAppProcessInfo("com.example.maps", 102, new String[] { "com.example.maps" })));
        // 1200 bytes under tencent/MobileQQ, which the database row below ties to a package that
        // is never installed, so it counts as one leftover folder of 1.20 kB.
        TestPhone.store(storage, "tencent/MobileQQ/log/a.log", 1200);
        new RemanetFileListDatabase(context, new XmlDatabaseDefinition(context)).insertItems(
                new ArrayList<AppRecord>(Arrays.asList(new AppRecord("QQ", "tencent/MobileQQ", "com.tencent.mobileqq"))));
        // Returned so a test can check that the mail cache folder is gone once the root commands
        // run.
        return cache;
    }

    /** The app's declared install location: for an unspecified one the move check asks the package service, which Robolectric lacks. */
    private void location(String pkg, int location) {
        // Edits the package manager's own record in place, so the move check sees the location
        // without a reinstall.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.installLocation = location;
    }

    /**
     * Each row: a header's title, an auto item's summary (with its done mark), a manual item's title,
     * summary and arrow; then the status line.
     */
    private static String screen(SysClearOneKeyActivity2 activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        // Stops at once when the list is hidden, so a screen with nothing to optimize yields only
        // the status line.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.txt_sysclear_system_name);
            // Robolectric's ViewAnimator keeps a displayed index of its own: TextSwitcher writes each text into its second view
            TextSwitcher summary = (TextSwitcher) row.findViewById(R.id.txt_sysclear_system_content);
            boolean arrow = row.findViewById(R.id.manualItemArrow).getVisibility() == View.VISIBLE;
            if (title.getVisibility() == View.VISIBLE)
                rows.append(title.getText()).append(summary.getVisibility() == View.VISIBLE ? ": " : "");
            if (summary.getVisibility() == View.VISIBLE)
                rows.append(((TextView) summary.getChildAt(1)).getText());
            // A visible arrow on a row with a title marks a manual item still to open (" >"); on
            // an auto item, which shows only its summary, the same view marks it done.
            rows.append(!arrow ? "" : title.getVisibility() == View.VISIBLE ? " >" : " (done)").append("\n");
        }
        // The status line comes last with no newline after it, e.g. "...SD card >\nScan finished".
        return rows + ((TextView) activity.findViewById(R.id.status_tips)).getText().toString();
    }

    private static SysClearOneKeyActivity2 scan() {
        SysClearOneKeyActivity2 activity = Robolectric.setupActivity(SysClearOneKeyActivity2.class);
        View buttons = activity.findViewById(R.id.sysclear_btn_clear_layout);
        // The clear button row only appears once the scan has ended, so this wait marks the end of
        // the scan; after a cancel it stays hidden.
        until(() -> buttons.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String button(SysClearOneKeyActivity2 activity) {
        return ((Button) activity.findViewById(R.id.sysclear_btn_clear)).getText().toString();
    }

    @Test
    public void scanListsTheFiveItemsInOrderUnderTheirHeaders() throws Exception {
        phone();
        SysClearOneKeyActivity2 activity = scan();
        // Rows 0 and 5 are headers, 1 to 4 the auto items and 6 the move item; 819 MB matches
        // (500000 free + 300000 cached) kB × 1024 bytes, in units of 1000.
        assertEquals("Optimized at once\n2 processes can be closed, 819 MB free\n1 apps have 3.00 kB of cache\n"
                + "1 leftover folders, 1.20 kB\nTurn off the USB debugging notice\n"
                + "Optimize by hand\nMove apps: 1 apps can move to the SD card >\nScan finished", screen(activity));
        assertEquals("Clean", button(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.emptytip).getVisibility());
    }

    @Test
    public void withNothingToOptimizeTheEmptyTipShowsAndTheButtonFinishes() throws Exception {
        // a rooted phone whose USB debugging notice is already off, with no app to move
        Files.write(Paths.get(System.getenv("SU_STATE"), "props"), Arrays.asList("persist.adb.notify=0"));
        // Without phone() no processes, caches, leftovers or movable apps exist, and the props
        // file turns the debugging notice off, so no item is listed.
        SysClearOneKeyActivity2 activity = scan();
        assertEquals("Optimize often to keep the phone fast", screen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptytip).getVisibility());
        assertEquals("Finish", button(activity));
        // With the empty tip shown, the button reads Finish and closes the activity instead of
        // cleaning.
        activity.findViewById(R.id.sysclear_btn_clear).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearOptimizesEveryAutoItemAndTheMoveItemOpensTheMoveScreen() throws Exception {
        File cache = phone();
        SysClearOneKeyActivity2 activity = scan();
        activity.findViewById(R.id.sysclear_btn_clear).performClick();
        // The button turning to Finish is the sign that every auto item has been optimized.
        until(() -> button(activity).equals("Finish"));
        assertEquals("Optimized at once\n2 processes closed, 30.72 MB freed (done)\nCache of 1 apps cleared, 3.00 kB freed (done)\n"
                + "1 leftover folders deleted, 1.20 kB freed (done)\nUSB debugging notice turned off (done)\n"
                + "Optimize by hand\nMove apps: 1 apps can move to the SD card >\nOptimize often to keep the phone fast", screen(activity));
        // the activity manager answers null when no app process runs
        assertNull(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses());
        // As root, the cache is cleared by one recorded rm -r of the cache folder; the files stay
        // until apply runs the journal.
        assertEquals(Arrays.asList("rm -r " + cache.getPath()), RootPhone.journal());
        RootPhone.apply(activity);
        assertFalse(cache.exists());
        // The leftover folder goes as a whole, not just its log file.
        assertFalse(new File(storage, "tencent/MobileQQ").exists());
        assertFalse(new AdbNotifyItem(activity).isOptimizable());

        ListView list = (ListView) activity.findViewById(R.id.list);
        // Position 6 is the move item after two headers and four auto items; tapping it starts the
        // move screen rather than optimizing in place.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        assertEquals(AppMgrMoveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutRootTheCachesAreFreedThroughThePackageManager() throws Exception {
        // A su path that does not exist makes the app treat the phone as not rooted, so the cache
        // must be freed through the package manager.
        System.setProperty("optimizer.su", "/nonexistent/su");
        File cache = installWithCache("com.example.mail", "Mail", 3000);
        location("com.example.mail", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        SysClearOneKeyActivity2 activity = scan();
        // Only the cache item is listed, since no processes, leftovers or movable app are staged.
        assertEquals("Optimized at once\n1 apps have 3.00 kB of cache\nScan finished", screen(activity));
        activity.findViewById(R.id.sysclear_btn_clear).performClick();
        until(() -> button(activity).equals("Finish"));
        // No RootPhone.apply is needed here: the file is gone as soon as clearing ends.
        assertFalse(cache.exists());
    }

    @Test
    public void backDuringTheScanCancelsIt() throws Exception {
        phone();
        // the cache item's own task waits behind this one, so the scan stops there until the test lets it go
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocked task holds up every
        // task queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        SysClearOneKeyActivity2 activity = Robolectric.setupActivity(SysClearOneKeyActivity2.class);
        // The process item has finished by now, while the cache item is still queued behind the
        // held task.
        until(() -> screen(activity).endsWith("Scanning: Clear app caches"));
        activity.findViewById(R.id.sysclear_btn_cancel).performClick();
        // The cancel button finishes the activity straight away, while the cache task still waits.
        assertTrue(activity.isFinishing());
        // Lets the queued tasks run after the activity is finishing, to show that their results no
        // longer reach the screen.
        hold.countDown();
        // The serial executor hands its tasks to THREAD_POOL_EXECUTOR, so no active thread there
        // means the released work has ended.
        until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Unchanged from before the cancel: the late cache result was not added, and the status
        // line still shows the scan.
        assertEquals("Optimized at once\n2 processes can be closed, 819 MB free\nScanning: Clear app caches", screen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.sysclear_btn_clear_layout).getVisibility());
    }
}

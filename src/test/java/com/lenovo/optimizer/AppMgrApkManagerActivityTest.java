/*
 * Drives the APK manager screen, which scans external storage for APK files and sorts them onto
 * two pages. Archives that are not installed, or that differ in version from the installed app, go
 * on the first page; archives matching the installed version go on the second. setUp writes five
 * archives plus an unreadable broken.apk, gives most of them modification times, and installs
 * Maps, Clock and Mail with version codes 5, 9 and 7 against the archives' 7. Tests wait for the
 * scan's progress bar to go, read rows through the adapter, tap rows, press install or delete, and
 * check the dialogs, toasts, files and the RootPhone journal of pm commands.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.AppManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import galdevio.android.filesystem.ApkInfo;
import galdevio.android.filesystem.ApkScannerTest;
import galdevio.app.Services;
import phone.RootPhone;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

@RunWith(RobolectricTestRunner.class)
public class AppMgrApkManagerActivityTest {

    /**
     * Root of external storage, where all archives are written.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        freshPhone(500L * 4096);
        // the spinners' frames do not move the phone's clock: it moves only when the test lets it
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Services.reset();
        storage = Environment.getExternalStorageDirectory();
        // every archive is version 7 of its package
        ApkScannerTest.apk(storage, "game.apk", "com.example.game", "Game", "2.0").setLastModified(5000000);
        // Descending modification times, 5000000 down to 1000000, give the first page the order
        // Game, Game, Maps, Clock, broken, so row indices 0 to 4 name these archives in the tests.
        ApkScannerTest.apk(storage, "Download/game.apk", "com.example.game", "Game", "2.0").setLastModified(4000000);
        ApkScannerTest.apk(storage, "maps.apk", "com.example.maps", "Maps", "3.0").setLastModified(3000000);
        ApkScannerTest.apk(storage, "clock.apk", "com.example.clock", "Clock", "1.0").setLastModified(2000000);
        // mail.apk keeps its current modification time; its version matches the installed Mail, so
        // it belongs on the installed page.
        ApkScannerTest.apk(storage, "mail.apk", "com.example.mail", "Mail", "1.1");
        // Nine bytes that are not a zip file make the damaged archive.
        Files.write(new File(storage, "broken.apk").toPath(), "not a zip".getBytes());
        new File(storage, "broken.apk").setLastModified(1000000);
        // Against the archives' code 7, Maps at 5 makes its archive newer, Clock at 9 makes its
        // archive older, and Mail at 7 is equal.
        installed("com.example.maps", "Maps", "2.0", 5);
        installed("com.example.clock", "Clock", "1.0", 9);
        installed("com.example.mail", "Mail", "1.1", 7);
    }

    @After
    public void tearDown() {
        rooted();
    }

    private static void installed(String pkg, String label, String version, int versionCode) {
        // The package is installed through TestPhone, then its version code is set on the shadow
        // package manager's mutable package info.
        TestPhone.install(pkg, label, 0, version, null);
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = versionCode;
    }

    private static View page(Activity screen, int tab) {
        return ((ViewGroup) screen.findViewById(R.id.tab_content)).getChildAt(tab);
    }

    /** The screen once storage is scanned, its tab of APKs not installed at hand. */
    private static ListView scanned(AppMgrApkManagerActivity_new screen) {
        // The progress bar going away is taken as the end of the scan.
        until(() -> screen.findViewById(R.id.progressBarEx).getVisibility() == View.GONE);
        return (ListView) page(screen, 0).findViewById(R.id.install_list);
    }

    /** The APKs listed, each with its state, the checked ones marked with a star. */
    private static String apks(ListView list) {
        StringBuilder apks = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ApkInfo apk = (ApkInfo) list.getAdapter().getItem(i);
            // The flag text comes from a row view built with no view to reuse, so it reflects the
            // adapter's current state rather than what is on screen.
            TextView flag = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app_flag);
            // An empty flag adds nothing; the star marks a checked archive, and a comma follows
            // every row but the last.
            apks.append(apk.getLabel(context())).append(flag.getText().length() > 0 ? " (" + flag.getText() + ")" : "")
                    .append(apk.isChecked() ? "*" : "").append(i + 1 < list.getAdapter().getCount() ? ", " : "");
        }
        return apks.toString();
    }

    private static String checked(ListView list) {
        StringBuilder checked = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ApkInfo apk = (ApkInfo) list.getAdapter().getItem(i);
            // Labels of the checked archives are joined with no separator, so two checked Game
            // rows would read GameGame.
            checked.append(apk.isChecked() ? apk.getLabel(context()) : "");
        }
        return checked.toString();
    }

    /** The apps whose APKs the installed tab lists. */
    private static String installedApps(Activity screen) {
        ListView list = (ListView) page(screen, 1).findViewById(R.id.install_list);
        // The TreeSet sorts the labels and folds duplicates, so two copies of one app count once.
        TreeSet<String> apps = new TreeSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            apps.add(String.valueOf(((ApkInfo) list.getAdapter().getItem(i)).getLabel(context())));
        return apps.toString();
    }

    /** Opens the type menu and taps the row shown with the label. */
    private static void menu(Activity screen, String label) {
        screen.findViewById(R.id.title_bar_sequence).performClick();
        // The menu rows are the siblings of the view with id update in the latest dialog; only a
        // visible row whose text equals the label is tapped.
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.update).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE && label.equals(String.valueOf(row.getText()))) {
                row.performClick();
                return;
            }
        }
        // A missing row fails the test at once.
        throw new AssertionError("no row " + label);
    }

    private static String message() {
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_factory_msg);
        // Returns null when the latest dialog has no message view.
        return message == null ? null : String.valueOf(message.getText());
    }

    @Test
    public void storageIsScannedAndTheApksSplitIntoNotInstalledAndInstalled() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView notInstalled = scanned(screen);
        // Game has no installed package and so no flag; Maps at 7 over 5 is newer, Clock at 7
        // under 9 is older, and broken cannot be read. Mail, equal to its installed code, sits
        // only on the installed page.
        assertEquals("Game, Game, Maps (newer than installed), Clock (older than installed), broken (damaged)",
                apks(notInstalled));
        assertEquals("[Mail]", installedApps(screen));
        screen.findViewById(R.id.installed_list_bar).performClick();
        assertEquals(View.VISIBLE, page(screen, 1).getVisibility());
        assertEquals(View.GONE, page(screen, 0).getVisibility());
    }

    @Test
    public void theMenuSelectsTheApksOfAType() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        // Each menu choice clears the earlier selection and checks only the archives of its type.
        menu(screen, "Newer than installed");
        assertTrue(apks(list).startsWith("Maps (newer than installed)*, "));
        assertEquals("Maps", checked(list));
        menu(screen, "Older than installed");
        assertTrue(apks(list).startsWith("Clock (older than installed)*, "));
        assertEquals("Clock", checked(list));
        menu(screen, "Damaged packages");
        assertTrue(apks(list).startsWith("broken (damaged)*, "));
        assertEquals("broken", checked(list));
        menu(screen, "Duplicate packages");
        // For duplicates, the second Game row, the older copy in Download, is checked and the
        // first is kept.
        assertTrue(apks(list).startsWith("Game, Game*, "));
        assertEquals("Game", checked(list));
    }

    @Test
    public void withRootTheSelectedApkIsInstalledWhereTheSettingsSay() throws Exception {
        // The location setting is written before the screen starts; the assertions below expect it
        // to add -s to the pm command and to set the external storage flag on the app.
        screenPrefs().putInt("installed_location", 8).commit();
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        // Row 2 is maps.apk.
        tap(list, 2);
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        until(() -> dialogShown("1 apps installed"));
        assertEquals("[pm install -r -s " + new File(storage, "maps.apk") + "]", RootPhone.journal().toString());
        // Once installed, Maps moves from the first page to the installed page.
        assertEquals("Game, Game, Clock (older than installed), broken (damaged)", apks(list));
        assertEquals("[Mail, Maps]", installedApps(screen));
        // After RootPhone.apply, the package manager reports the archive's version code 7 for
        // Maps.
        RootPhone.apply(context());
        PackageInfo maps = context().getPackageManager().getPackageInfo("com.example.maps", 0);
        assertEquals(7, maps.versionCode);
        assertTrue((maps.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
    }

    @Test
    public void aFailedInstallIsToldAndTheOthersGoOn() throws Exception {
        // With clear_apk set, a successful install deletes its archive, as the absence of
        // clock.apk shows.
        screenPrefs().putBoolean("clear_apk", true).commit();
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        tap(list, 2);
        tap(list, 3);
        // Deleting maps.apk after it was listed makes its install fail, with the code -3 shown in
        // the dialog.
        new File(storage, "maps.apk").delete();
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        // The failure is shown on its own, and the batch waits for it to be confirmed before
        // showing the summary.
        until(() -> "Maps installation failed \n-3".equals(message()));
        confirm();
        until(() -> dialogShown("1 apps installed\n1 apps not installed"));
        // Both pm commands ran: the failure of Maps does not stop Clock.
        assertEquals(2, RootPhone.journal().size());
        assertFalse(new File(storage, "clock.apk").exists());
        // Maps stays listed and checked, so it can be tried again.
        assertEquals("Game, Game, Maps (newer than installed)*, broken (damaged)", apks(list));
    }

    @Test
    public void aCancelDuringAFailingInstallEndsTheBatchAtTheFailureDialog() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        tap(list, 2);
        tap(list, 3);
        new File(storage, "maps.apk").delete();
        // the root shell runs one command at a time: the user cancels while pm is busy with Maps
        Process shell = ((ShellTerminal) context().getSystemService("galdevio_root")).getShell();
        synchronized (shell) {
            page(screen, 0).findViewById(R.id.btn_install).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        }
        until(() -> dialogShown("Maps installation failed \n-3"));
        // The cancel does not skip the failure dialog; the summary waits until that dialog is
        // confirmed.
        assertFalse(dialogShown("1 apps not installed"));
        confirm();
        until(() -> dialogShown("1 apps not installed"));
        // Only the Maps command ran; the cancel ended the batch before Clock.
        assertEquals(1, RootPhone.journal().size());
    }

    @Test
    public void aBatchEndsWithItsSummaryWhenRootIsLostBeforeTheNextInstall() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        tap(list, 2);
        tap(list, 3);
        new File(storage, "maps.apk").delete();
        ShellTerminal root = (ShellTerminal) context().getSystemService("galdevio_root");
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        // root goes, with the shell's session, while the failure of Maps is told
        until(() -> "Maps installation failed \n-3".equals(message()));
        noRoot();
        new ShellCommand(root.getShell()).close();
        confirm();
        // Confirming then shows a dialog that still names the failure of Maps.
        until(() -> dialogShown("Maps installation failed"));

        rooted();
        // maps.apk is written again so that the second batch can install it.
        ApkScannerTest.apk(storage, "maps.apk", "com.example.maps", "Maps", "3.0");
        // Maps goes in; root and the shell's session go before Clock's turn, which waits for the shell
        synchronized (root) {
            page(screen, 0).findViewById(R.id.btn_install).performClick();
            // The wait runs inside the lock: the Maps install is the second journal entry, and
            // root is taken away before Clock's turn can start.
            until(() -> RootPhone.journal().size() == 2);
            noRoot();
            new ShellCommand(root.getShell()).close();
        }
        until(() -> dialogShown("1 apps installed\n1 apps not installed"));
        // Clock never reached the shell, so the journal holds only the failed and the successful
        // Maps commands.
        assertEquals(2, RootPhone.journal().size());
    }

    @Test
    public void anInstalledApkTakesThePlacesOfAllCopiesOfTheVersionBefore() throws Exception {
        // Two 1.1 copies match the installed Mail; mail2.apk has version name 1.2.
        ApkScannerTest.apk(storage, "Download/mail.apk", "com.example.mail", "Mail", "1.1");
        ApkScannerTest.apk(storage, "mail2.apk", "com.example.mail", "Mail", "1.2");
        // one copy of the new version installed, then one of two copies
        for (String installed : new String[] { "1.2 ", "1.2 1.2 " }) {
            // The second round adds a second 1.2 copy: "1.2 " has four characters and "1.2 1.2 "
            // has eight.
            if (installed.length() > 4)
                ApkScannerTest.apk(storage, "Download/mail2.apk", "com.example.mail", "Mail", "1.2");
            AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
            ListView list = scanned(screen);
            int mail = 0;
            // The first row whose version name is 1.2 is the one installed.
            while (!"1.2".equals(((ApkInfo) list.getAdapter().getItem(mail)).getVersionName()))
                mail++;
            tap(list, mail);
            page(screen, 0).findViewById(R.id.btn_install).performClick();
            until(() -> "1 apps installed".equals(message()));
            ListView installedList = (ListView) page(screen, 1).findViewById(R.id.install_list);
            StringBuilder versions = new StringBuilder();
            for (int i = 0; i < installedList.getAdapter().getCount(); i++)
                versions.append(((ApkInfo) installedList.getAdapter().getItem(i)).getVersionName()).append(' ');
            // After the install, the installed page lists only 1.2 copies, one per archive, and
            // the 1.1 copies are gone.
            assertEquals(installed, versions.toString());
        }
    }

    @Test
    public void withoutRootTheInstallerIsAskedAndAnInstalledApkLeavesTheList() throws Exception {
        // Without root, the screen asks the system installer for the result, passing the archive's
        // path and the APK MIME type.
        noRoot();
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        tap(list, 0);
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        ShadowActivity.IntentForResult installer = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        assertEquals(new File(storage, "game.apk").getPath(), installer.intent.getData().getPath());
        // An OK result counts as the install: the tapped Game copy leaves the first page, five
        // rows becoming four, and Game joins Mail on the installed page.
        shadowOf(screen).receiveResult(installer.intent, Activity.RESULT_OK, null);
        until(() -> list.getAdapter().getCount() == 4);
        assertEquals("[Game, Mail]", installedApps(screen));
    }

    @Test
    public void theSelectedFilesAreDeleted() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        // Rows 1 and 3 are Download/game.apk and clock.apk.
        tap(list, 1);
        tap(list, 3);
        page(screen, 0).findViewById(R.id.btn_delete).performClick();
        assertEquals("Delete the 2 selected APK files?", message());
        confirm();
        assertFalse(new File(storage, "Download/game.apk").exists() || new File(storage, "clock.apk").exists());
        assertEquals("Game, Maps (newer than installed), broken (damaged)", apks(list));
        // The toast starts with the count of deleted files; the freed size follows.
        assertTrue(toast().startsWith("2 files deleted, "));
    }

    @Test
    public void aDamagedApkIsDeletedFromItsRow() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        // Tapping a damaged row also opens the delete question.
        tap(list, 4);
        assertEquals("broken is damaged and cannot be installed. Delete it?", message());
        confirm();
        assertFalse(new File(storage, "broken.apk").exists());
        assertEquals(4, list.getAdapter().getCount());
        // The freed size is the 9 bytes written to broken.apk.
        assertEquals("1 files deleted, 9 B freed", toast());
    }

    @Test
    public void nothingOrADamagedApkSelectedIsNotInstalled() throws Exception {
        AppMgrApkManagerActivity_new screen = start(AppMgrApkManagerActivity_new.class);
        ListView list = scanned(screen);
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        assertEquals("Select the APK files to install first", toast());
        page(screen, 0).findViewById(R.id.btn_delete).performClick();
        assertEquals("Select the APK files to delete first", toast());
        // The damaged row's dialog is dismissed, but the row stays selected, so install reports it
        // as damaged and runs nothing.
        tap(list, 4);
        ShadowDialog.getLatestDialog().dismiss();
        page(screen, 0).findViewById(R.id.btn_install).performClick();
        assertEquals("1 selected APK files are damaged and cannot be installed", toast());
        assertTrue(RootPhone.journal().isEmpty());
    }

    private static android.content.SharedPreferences.Editor screenPrefs() {
        // Install settings are written to the sync_setting preferences before each screen starts.
        return context().getSharedPreferences("sync_setting", 0).edit();
    }
}

/*
 * Robolectric tests for the screen that moves apps between the phone's storage and the SD card:
 * one tab lists apps on the phone and a second lists apps on the card, and the checked ones are
 * moved with root shell commands. setUp pauses the choreographer, prepares a phone and a mount
 * table naming one vfat card, and installs four apps with different install locations. Each test
 * starts the screen, reads a tab's list through list() and apps(), presses the move button, and
 * reads the issued commands through moves(), which applies them to the phone only once the
 * expected count is reached. Results that follow a move are polled with until rather than asserted
 * at once, and tearDown gives root back and restores the mounts property, so the tests must not
 * depend on one another.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.AppManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.galdevio.ui.ProgressBarDialog;

import galdevio.app.Services;
import galdevio.app.Wait;
import phone.RootPhone;
import unnamed.AppItem;
import unnamed.RootChecker;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

@RunWith(RobolectricTestRunner.class)
public class AppMgrMoveActivityTest {

    /**
     * Holds the mounts property as it was when this instance was built, before setUp replaces it,
     * so that tearDown can write it back.
     */
    private final String mounts = System.getProperty("optimizer.mounts");

    @Before
    public void setUp() throws Exception {
        // the spinners' frames do not move the phone's clock: it moves only when the test lets it
        ShadowChoreographer.setPaused(true);
        // The L makes the product a long: 500 * 4096 = 2,048,000.
        freshPhone(500L * 4096);
        // A one-line mount table with a single vfat volume; its id, 1234-ABCD, is the target the
        // tests expect in every pm move-package command to the card.
        File table = RuntimeEnvironment.getTempDirectory().create("phone").resolve("mounts").toFile();
        Files.write(table.toPath(), "/dev/block/vold/179:65 /storage/1234-ABCD vfat rw 0 0".getBytes());
        System.setProperty("optimizer.mounts", table.getPath());
        Services.reset();
        // Maps (auto) and Mail (prefer external) may move and are expected checked on the phone
        // tab, Notes is internal-only, and Game already sits on the card; the expected lists put
        // movable apps first, largest APK first, so that Maps (5000) comes before Mail (3000) and
        // Notes comes last.
        app("com.example.maps", "Maps", 5000, PackageInfo.INSTALL_LOCATION_AUTO, false);
        app("com.example.mail", "Mail", 3000, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, false);
        app("com.example.notes", "Notes", 2000, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, false);
        app("com.example.game", "Game", 4000, PackageInfo.INSTALL_LOCATION_AUTO, true);
    }

    @After
    public void tearDown() {
        rooted();
        System.setProperty("optimizer.mounts", mounts);
    }

    /**
     * An app on the phone, or on the SD card, that its manifest lets move or not; hardware
     * accelerated, as the phone's package manager marks an app made for Android 4.0 or later.
     */
    static void app(String pkg, String label, int apkBytes, int location, boolean onCard) throws Exception {
        install(pkg, label, "1.0", apkBytes, false);
        // The mutable package info is changed in place, so the screen sees the new location and
        // flags through the same package manager.
        ApplicationInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo;
        info.installLocation = location;
        // OR keeps the flags the install already set; the external-storage flag is added only for
        // an app placed on the card.
        info.flags |= ApplicationInfo.FLAG_HARDWARE_ACCELERATED | (onCard ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0);
    }

    private static View page(AppMgrMoveActivity screen, int tab) {
        // Tab 0 is the phone's page and tab 1 the card's, each the child at that index of the
        // tab_content container.
        return ((ViewGroup) screen.findViewById(R.id.tab_content)).getChildAt(tab);
    }

    private static ListView list(AppMgrMoveActivity screen, int tab) {
        ListView list = (ListView) page(screen, tab).findViewById(R.id.list);
        // Rows are read only once the list has an adapter, that is, once the app list has been
        // built.
        until(() -> list.getAdapter() != null);
        return list;
    }

    /** The apps listed, the checked ones marked with a star. */
    private static String apps(ListView list) {
        // Gives for example "[Maps*, Mail*, Notes]", in adapter order.
        List<String> apps = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppItem item = (AppItem) list.getAdapter().getItem(i);
            apps.add(item.getLabel() + (item.isChecked() ? "*" : ""));
        }
        return apps.toString();
    }

    private static boolean onCard(String pkg) {
        // Reads the package manager rather than the list, so it reports where the phone placed the
        // app after RootPhone.apply.
        return (shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.flags
                & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /** Lets the moves run with the clock stopped, so that the phone carries them out before the lists reload. */
    private static List<String> moves(int count) {
        // Waits until the screen has issued exactly count commands, and takes the journal before
        // apply, so a test can check which commands were issued and in what order.
        Wait.until(() -> RootPhone.journal().size() == count);
        List<String> journal = RootPhone.journal();
        RootPhone.apply(context());
        return journal;
    }

    /**
     * Presses the move button on a phone that loses root after the first move: its root shell ends
     * once that move is answered, and su no longer starts, so the next move cannot begin.
     */
    private static void moveLosingRoot(View button) throws Exception {
        // The root terminal is fetched by its service name, and its shell is kept so it can be
        // closed once the first command has gone out.
        ShellTerminal terminal = (ShellTerminal) context().getSystemService("galdevio_root");
        Process shell = terminal.getShell();
        // Holding the terminal's monitor for the whole sequence makes any code that synchronizes
        // on the same terminal wait until the shell is closed and root is gone.
        synchronized (terminal) {
            button.performClick();
            // Only the first command is allowed through; the next one then finds no running shell.
            Wait.until(() -> RootPhone.journal().size() == 1);
            new ShellCommand(shell).close();
            noRoot();
        }
    }

    private static boolean moving() {
        // A shown ProgressBarDialog marks a running batch, so !moving() tells a test that the
        // batch has ended.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressBarDialog && dialog.isShowing())
                return true;
        }
        return false;
    }

    @Test
    public void theSelectedAppsMoveFromThePhoneTabToTheCardTab() throws Exception {
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        ListView card = list(screen, 1);
        // Maps and Mail start checked because they may move; Notes is listed but unchecked.
        assertEquals("[Maps*, Mail*, Notes]", apps(phone));
        assertEquals("[Game]", apps(card));
        View notes = phone.getAdapter().getView(2, null, phone);
        assertEquals("not meant to move", String.valueOf(((android.widget.TextView) notes.findViewById(R.id.appmove_version)).getText()));
        // getChildAt(2) below needs the third row laid out, not only present in the adapter.
        until(() -> phone.getChildCount() == 3);
        CheckBox all = (CheckBox) page(screen, 0).findViewById(R.id.checkbox_select_all);
        CheckBox notesBox = (CheckBox) phone.getChildAt(2).findViewById(R.id.checkbox_app_selected);
        // Checking Notes leaves every row checked, so select-all turns on, and unchecking it turns
        // select-all off again.
        notesBox.performClick();
        assertTrue(all.isChecked());
        notesBox.performClick();
        assertFalse(all.isChecked());

        // Only the two checked apps move, in list order, to the card's volume id.
        page(screen, 0).findViewById(R.id.btn_move).performClick();
        assertEquals("[pm move-package com.example.maps 1234-ABCD, pm move-package com.example.mail 1234-ABCD]",
                moves(2).toString());
        until(() -> "2 apps moved to the SD card".equals(toast()));
        until(() -> apps(phone).equals("[Notes]"));
        // After the move the card lists Maps (5000), Game (4000) and Mail (3000), largest first.
        assertEquals("[Maps, Game, Mail]", apps(card));
        assertTrue(onCard("com.example.maps") && onCard("com.example.mail"));
    }

    @Test
    public void theSelectAllBoxFollowsTheRowsOfAListLongerThanTheScreen() throws Exception {
        // Twenty more auto-location apps, 1010 to 1029 bytes, make 23 rows, more than the screen
        // shows, so the rows in view are reused for other positions.
        for (int i = 10; i < 30; i++)
            app("com.example.app" + i, "App " + i, 1000 + i, PackageInfo.INSTALL_LOCATION_AUTO, false);
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        CheckBox all = (CheckBox) page(screen, 0).findViewById(R.id.checkbox_select_all);
        int last = phone.getAdapter().getCount() - 1;
        phone.setSelection(last);
        // Waits until the list has scrolled to its end with its first rows out of view, so that
        // select-all must count rows that are off the screen.
        until(() -> phone.getLastVisiblePosition() == last && phone.getFirstVisiblePosition() > 0);
        // The last row is the unchecked Notes; checking it makes every row checked.
        phone.getChildAt(phone.getChildCount() - 1).findViewById(R.id.checkbox_app_selected).performClick();
        assertTrue(all.isChecked());
        View row = phone.getChildAt(0);
        // Unchecking the first visible row clears select-all, and checking it again turns
        // select-all back on.
        phone.performItemClick(row, phone.getFirstVisiblePosition(), 0);
        assertFalse(all.isChecked());
        phone.performItemClick(row, phone.getFirstVisiblePosition(), 0);
        assertTrue(all.isChecked());
    }

    @Test
    public void theCardTabMovesTheSelectedAppBackToThePhone() throws Exception {
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        screen.findViewById(R.id.tab_btn_app_sdcard).performClick();
        ListView phone = list(screen, 0);
        ListView card = list(screen, 1);
        // Apps on the card start unchecked, so this checks Game, the only one there.
        tap(card, 0);
        page(screen, 1).findViewById(R.id.btn_move).performClick();
        // A move back to the phone targets "internal" instead of the card's volume id.
        assertEquals("[pm move-package com.example.game internal]", moves(1).toString());
        until(() -> "1 apps moved to the phone".equals(toast()));
        until(() -> card.getAdapter().getCount() == 0);
        assertEquals("[Maps, Game, Mail, Notes]", apps(phone));
        assertFalse(onCard("com.example.game"));
        // With the card empty, the card page shows its empty view.
        assertEquals(View.VISIBLE, page(screen, 1).findViewById(R.id.list_empty_view).getVisibility());
    }

    @Test
    public void withoutRootEachAppAsksForItsSettingsScreen() throws Exception {
        noRoot();
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        // Without root, Notes is not listed and the bottom area holding the move button is hidden.
        assertEquals("[Maps*, Mail*]", apps(phone));
        assertEquals(View.GONE, page(screen, 0).findViewById(R.id.bottom_area).getVisibility());
        View row = phone.getAdapter().getView(0, null, phone);
        // Each row's own button opens the system app-details settings for that row's package
        // instead of moving it.
        row.findViewById(R.id.appmove_btn).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.example.maps", settings.getDataString());
    }

    @Test
    public void withNothingSelectedNothingMoves() throws Exception {
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        // Tapping both checked rows leaves nothing checked.
        tap(phone, 0);
        tap(phone, 1);
        page(screen, 0).findViewById(R.id.btn_move).performClick();
        assertEquals("Select the apps to move first", toast());
        // No command reaches the journal when nothing is checked.
        assertTrue(RootPhone.journal().isEmpty());
    }

    @Test
    public void aFailedMoveIsToldAndTheNextBatchMovesOnlyItsOwnApps() throws Exception {
        app("com.example.clock", "Clock", 1000, PackageInfo.INSTALL_LOCATION_AUTO, false);
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        // Mail is removed after the list has loaded, so the screen still offers it and its move
        // fails.
        new RootChecker(context()).uninstallPackage("com.example.mail");
        page(screen, 0).findViewById(R.id.btn_move).performClick();
        until(() -> dialogShown("Mail move failed\nThe app is not installed."));
        // The batch goes on after Mail's failure: three commands are issued in all.
        assertEquals(3, RootPhone.journal().size());
        RootPhone.apply(context());
        // After the failure Mail and Clock stay checked on the phone tab, and unchecking Mail
        // below leaves only Clock.
        until(() -> apps(phone).equals("[Mail*, Clock*, Notes]"));

        tap(phone, 0);
        page(screen, 0).findViewById(R.id.btn_move).performClick();
        // The second batch issues a single command, for Clock, and none for apps of the earlier
        // batch.
        assertEquals("[pm move-package com.example.clock 1234-ABCD]", moves(1).toString());
        until(() -> apps(phone).equals("[Notes]"));
        assertEquals("[Maps, Game, Clock]", apps(list(screen, 1)));
    }

    @Test
    public void aBatchWhoseNextMoveCannotStartEndsOnEitherTab() throws Exception {
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        ListView phone = list(screen, 0);
        moveLosingRoot(page(screen, 0).findViewById(R.id.btn_move));
        // The batch ends with no progress dialog left, and Mail stays on the phone tab, still
        // checked.
        until(() -> !moving() && apps(phone).equals("[Mail*, Notes]"));

        // Root comes back and the pending command is applied before a new screen starts, so its
        // card tab lists Maps (5000), Game (4000) and Chess (1500).
        rooted();
        RootPhone.apply(context());
        app("com.example.chess", "Chess", 1500, PackageInfo.INSTALL_LOCATION_AUTO, true);
        screen = start(AppMgrMoveActivity.class);
        screen.findViewById(R.id.tab_btn_app_sdcard).performClick();
        ListView card = list(screen, 1);
        // Checks Game and Chess; Game's move goes out, then root is lost before Chess's can start.
        tap(card, 1);
        tap(card, 2);
        moveLosingRoot(page(screen, 1).findViewById(R.id.btn_move));
        // The card-tab batch also ends with a failure dialog, leaving Maps unchecked and Chess
        // still checked.
        until(() -> !moving() && dialogShown(" move failed") && apps(card).equals("[Maps, Chess*]"));
    }

    @Test
    public void afterAFailedMoveBackTheCardTabMovesAWholeBatch() throws Exception {
        app("com.example.chess", "Chess", 1500, PackageInfo.INSTALL_LOCATION_AUTO, true);
        app("com.example.radio", "Radio", 1200, PackageInfo.INSTALL_LOCATION_AUTO, true);
        app("com.example.tv", "TV", 1100, PackageInfo.INSTALL_LOCATION_AUTO, true);
        AppMgrMoveActivity screen = start(AppMgrMoveActivity.class);
        screen.findViewById(R.id.tab_btn_app_sdcard).performClick();
        ListView card = list(screen, 1);
        // The card tab lists largest first: Game 4000, Chess 1500, Radio 1200, TV 1100.
        assertEquals("[Game, Chess, Radio, TV]", apps(card));
        // Chess is removed while still listed, so its move in the batch of Game and Chess fails.
        new RootChecker(context()).uninstallPackage("com.example.chess");
        tap(card, 0);
        tap(card, 1);
        page(screen, 1).findViewById(R.id.btn_move).performClick();
        until(() -> dialogShown("Chess move failed\nThe app is not installed."));
        RootPhone.apply(context());

        // Tapping all three rows unchecks Chess, which stayed checked after its failure, and
        // checks Radio and TV.
        tap(card, 0);
        tap(card, 1);
        tap(card, 2);
        assertEquals("[Chess, Radio*, TV*]", apps(card));
        page(screen, 1).findViewById(R.id.btn_move).performClick();
        // The whole new batch moves, and Chess from the failed batch is not among its commands.
        assertEquals("[pm move-package com.example.radio internal, pm move-package com.example.tv internal]",
                moves(2).toString());
        until(() -> "2 apps moved to the phone".equals(toast()));
    }
}

/*
 * Drives the freeze screen through Robolectric on a simulated phone with one user app, Mail, and
 * one system app, Clock, which is disabled beforehand so it starts out frozen. Each test starts
 * the activity, waits for a tab's list to load, checks rows and presses a tab's action button. It
 * then reads the toast, the dialog and the RootPhone journal to see which pm commands ran. The
 * first page of tab_content holds the apps that can be frozen and the second holds the frozen
 * ones; both pages use the btn_restore id for their action button.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.AppManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.RootPhone;
import unnamed.AllAppAdapter;

@RunWith(RobolectricTestRunner.class)
public class AppManagerFrozenActivityTest {

    @Before
    public void setUp() throws Exception {
        // 1L << 30 gives 1,073,741,824 bytes of free space, far more than any test here needs.
        freshPhone(1L << 30);
        install("com.example.mail", "Mail", "2.0", 3000, false);
        install("com.example.clock", "Clock", "1.0", 1000, true);
        // Disabling Clock in the package manager before the screen starts is what places it in the
        // frozen tab, at position 0 there.
        context().getPackageManager().setApplicationEnabledSetting("com.example.clock",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @After
    public void tearDown() {
        // Restores root after every test, whether or not the test took it away.
        rooted();
    }

    /**
     * Waits until the page has an adapter and its bottom bar is visible, which the tests take as
     * the page having loaded; the list itself may still be empty.
     */
    private static ListView list(View page) throws Exception {
        ListView list = (ListView) page.findViewById(R.id.list);
        until(() -> list.getAdapter() != null && page.findViewById(R.id.appmgr_bottom_tar).getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list and every view around it are shown, with a row on screen for each app. */
    private static boolean rowsShown(ListView list) {
        return list.isShown() && list.getChildCount() == list.getAdapter().getCount();
    }

    /** Taps the app's row in a list of AllAppAdapter, whose selection follows the row's checkbox. */
    private static void check(ListView list, String label) throws Exception {
        AllAppAdapter adapter = (AllAppAdapter) list.getAdapter();
        // The count before the tap is kept so the wait ends only once this tap has been applied;
        // tapping a row that is already checked would never meet the wait.
        int checked = adapter.getCheckedCount();
        tap(list, positionOf(list, label));
        until(() -> adapter.getCheckedCount() == checked + 1);
    }

    @Test
    public void checkedAppsAreFrozenIntoTheFrozenTabAndUnfrozenBack() throws Exception {
        AppManagerFrozenActivity screen = start(AppManagerFrozenActivity.class);
        ViewGroup pages = (ViewGroup) screen.findViewById(R.id.tab_content);
        View notFrozen = pages.getChildAt(0);
        View frozen = pages.getChildAt(1);
        ListView freezable = list(notFrozen);
        ListView frozenList = list(frozen);
        // Clock, disabled in setUp, is the only frozen app at the start.
        assertEquals(0, positionOf(frozenList, "Clock"));
        until(() -> rowsShown(freezable));

        // Pressed with no row checked, the freeze button only asks for a choice and runs nothing.
        notFrozen.findViewById(R.id.btn_restore).performClick();
        until(() -> screen.getString(R.string.appmgr_froze_app_choose).equals(toast()));
        // Freezing Mail must run exactly one pm disable, take Mail out of the freezable list and
        // grow the frozen list from 1 row to 2.
        tap(freezable, positionOf(freezable, "Mail"));
        notFrozen.findViewById(R.id.btn_restore).performClick();
        assertEquals("[pm disable com.example.mail]", RootPhone.journal().toString());
        until(() -> "1 apps frozen".equals(toast()));
        assertEquals(-1, positionOf(freezable, "Mail"));
        assertEquals(2, frozenList.getAdapter().getCount());

        // The bar switches to the frozen page, whose rows must be laid out before check() can tap
        // one.
        screen.findViewById(R.id.hasfrozen_list_bar).performClick();
        until(() -> rowsShown(frozenList));
        check(frozenList, "Mail");
        frozen.findViewById(R.id.btn_restore).performClick();
        until(() -> "1 apps restored".equals(toast()));
        // The journal keeps every command of the test, so the enable is appended after the earlier
        // disable.
        assertEquals("[pm disable com.example.mail, pm enable com.example.mail]", RootPhone.journal().toString());
        assertEquals(-1, positionOf(frozenList, "Mail"));
        assertEquals(0, positionOf(frozenList, "Clock"));
        // Once restored, Mail is back among the apps that can be frozen.
        assertNotEquals(-1, positionOf(freezable, "Mail"));
    }

    @Test
    public void withNoAppToFreezeTheButtonAsksForOneAndARestoredAppIsListed() throws Exception {
        // Mail is disabled too, so nothing is left to freeze and the freezable list starts empty.
        context().getPackageManager().setApplicationEnabledSetting("com.example.mail",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        AppManagerFrozenActivity screen = start(AppManagerFrozenActivity.class);
        ViewGroup pages = (ViewGroup) screen.findViewById(R.id.tab_content);
        View notFrozen = pages.getChildAt(0);
        // The wait is on the bottom bar alone; nothing here needs the empty list's adapter.
        until(() -> notFrozen.findViewById(R.id.appmgr_bottom_tar).getVisibility() == View.VISIBLE);
        notFrozen.findViewById(R.id.btn_restore).performClick();
        until(() -> screen.getString(R.string.appmgr_froze_app_choose).equals(toast()));

        screen.findViewById(R.id.hasfrozen_list_bar).performClick();
        ListView frozenList = list(pages.getChildAt(1));
        until(() -> rowsShown(frozenList));
        check(frozenList, "Mail");
        pages.getChildAt(1).findViewById(R.id.btn_restore).performClick();
        until(() -> "1 apps restored".equals(toast()));
        // Restoring Mail fills the freezable list again: Mail is its only row, and the list is
        // visible.
        ListView freezable = list(notFrozen);
        assertEquals(0, positionOf(freezable, "Mail"));
        assertEquals(View.VISIBLE, freezable.getVisibility());
    }

    @Test
    public void withoutRootNothingIsFrozenOrUnfrozen() throws Exception {
        // Without root, the freezable tab answers the button with the root tip before it looks at
        // the selection. The frozen tab below checks the selection first and only then shows the
        // root-lost dialog.
        noRoot();
        AppManagerFrozenActivity screen = start(AppManagerFrozenActivity.class);
        ViewGroup pages = (ViewGroup) screen.findViewById(R.id.tab_content);
        list(pages.getChildAt(0));
        pages.getChildAt(0).findViewById(R.id.btn_restore).performClick();
        until(() -> screen.getString(R.string.autorun_dialog_msg_root_tip).equals(toast()));

        screen.findViewById(R.id.hasfrozen_list_bar).performClick();
        ListView frozenList = list(pages.getChildAt(1));
        pages.getChildAt(1).findViewById(R.id.btn_restore).performClick();
        until(() -> "Select at least one app to restore".equals(toast()));
        check(frozenList, "Clock");
        pages.getChildAt(1).findViewById(R.id.btn_restore).performClick();
        assertEquals(screen.getString(R.string.autorun_dialog_msg_root_lost), dialogMessage());
        // Neither refusal reached the shell, so the journal stays empty.
        assertEquals("[]", RootPhone.journal().toString());
    }

    @Test
    public void theRecycleScreenRestoresTheCheckedDisabledApps() throws Exception {
        // Resolving the intent shows that AppManagerRecycleActivity is declared and can be
        // started.
        Intent intent = new Intent(context(), AppManagerRecycleActivity.class);
        assertNotNull(context().getPackageManager().resolveActivity(intent, 0));
        AppManagerRecycleActivity screen = start(AppManagerRecycleActivity.class);
        // This screen has no tabs, so its list and bottom bar are looked up from the whole window.
        ListView list = list(screen.getWindow().getDecorView());
        // Only the disabled Clock is listed; the enabled Mail is not.
        assertEquals(1, list.getAdapter().getCount());
        screen.findViewById(R.id.btn_restore).performClick();
        // The toast text ends in an escaped word, which the test matches as it stands.
        until(() -> "Select at least one app to \u6062\u590d".equals(toast()));

        check(list, "Clock");
        screen.findViewById(R.id.btn_restore).performClick();
        assertEquals("[pm enable com.example.clock]", RootPhone.journal().toString());
        until(() -> "1 apps restored".equals(toast()));
        // Once enabled, Clock leaves the list, which is then empty.
        assertEquals(0, list.getAdapter().getCount());
    }
}

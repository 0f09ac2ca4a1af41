/*
 * Drives the main screen as launched through StartApp.start, which passes through the splash
 * first. The first test walks the three tabs, checking which child of tab_content is visible and,
 * through opened, which activity each view on a page starts. The second test opens the settings
 * dialog, runs the update check against a local properties file named by a system property, and
 * reaches the about dialog through the menu key. Services is reset before each test and the
 * property is cleared after it.
 */
package com.lenovo.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galdevio.app.Services;

/** The app as the phone starts it; OptimizerMain is never destroyed here, as that ends the process. */
@RunWith(RobolectricTestRunner.class)
public class OptimizerMainTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Services.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("optimizer.sus.latest");
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The screens the views of the page open, by class name. */
    private static List<String> opened(Activity screen, View page, int... ids) {
        List<String> screens = new ArrayList<String>();
        for (int id : ids) {
            // Each click is followed at once by reading its started intent, so the returned names
            // line up with the ids in order.
            page.findViewById(id).performClick();
            screens.add(shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
        }
        return screens;
    }

    @Test
    public void theLauncherOpensTheMainScreenWhoseTabsShowTheirPagesAndOpenTheirScreens() {
        // Installs one non-system app, which is why the app tab later reports 1 installed.
        TestPhone.install("com.example.mail", "Mail", 0);
        OptimizerMain main = StartApp.start();
        assertEquals("Phone Optimizer", text(main, R.id.title_bar_title));
        assertEquals("Storage Optimize Software", text(main, R.id.left) + " " + text(main, R.id.mid) + " "
                + text(main, R.id.right));
        ViewGroup pages = (ViewGroup) main.findViewById(R.id.tab_content);
        // The first tab's page shows at start and its label is selected.
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
        assertTrue(main.findViewById(R.id.left).isSelected());

        // Switching tabs hides the previous page rather than removing it, so the pages keep their
        // indexes 0, 1 and 2.
        main.findViewById(R.id.mid).performClick();
        assertEquals(View.GONE, pages.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, pages.getChildAt(1).getVisibility());
        assertEquals(List.of(".SysClearOneKeyActivity2", ".SysClearProcessActivity",
                ".intentmanager.ReceiverManagerActivity", ".SysClearTrashActivity",
                ".servicemanager.ServiceManagerActivity", ".SdCardCleanActivity", ".SyncSettingActivity"),
                opened(main, pages.getChildAt(1), R.id.top_btn, R.id.info_layout_process_clear,
                        R.id.info_layout_auto_run, R.id.info_layout_cache_clear, R.id.info_layout_service,
                        R.id.info_layout_storage, R.id.info_set));

        main.findViewById(R.id.right).performClick();
        assertEquals(View.VISIBLE, pages.getChildAt(2).getVisibility());
        // The count comes from the single app installed at the start of this test.
        assertEquals("1 apps installed", String.valueOf(((TextView) pages.getChildAt(2).findViewById(R.id.title)).getText()));
        assertEquals(List.of(".SoftwareAnalyze", ".AppManagerMainActivity", ".AppMgrMoveActivity",
                ".AppMgrApkManagerActivity_new", ".ComponentDefaultActivity", ".AppManagerFrozenActivity",
                ".AppManagerRecycleActivity"),
                opened(main, pages.getChildAt(2), R.id.top_btn, R.id.app_uninstall, R.id.app_move, R.id.app_apk,
                        R.id.app_default, R.id.app_frozen, R.id.app_recycle));
        // Going back to the first tab shows its page again.
        main.findViewById(R.id.left).performClick();
        assertEquals(View.VISIBLE, pages.getChildAt(0).getVisibility());
    }

    @Test
    public void theMenuChecksForAnUpdateAndShowsTheVersion() throws Exception {
        File latest = new File(app.getFilesDir(), "latest.properties");
        // The file names this app's own package with versionCode 1, and the check then reports the
        // installed version as the latest.
        Files.write(latest.toPath(), "package=com.lenovo.optimizer\nversionCode=1\n".getBytes());
        // Points the update check at this file through the property; tearDown clears the property
        // again.
        System.setProperty("optimizer.sus.latest", latest.getPath());
        OptimizerMain main = StartApp.start();
        // The main screen is the top level, so its back button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.title_bar_back).getVisibility());

        main.findViewById(R.id.title_bar_set_btn).performClick();
        // The settings dialog's rows are the children of update's parent, and only the visible
        // ones are collected.
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.update).getParent();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE)
                shown.add(String.valueOf(((TextView) rows.getChildAt(i)).getText()));
        assertEquals(List.of("Check for update", "About"), shown);
        ShadowDialog.getLatestDialog().findViewById(R.id.update).performClick();
        // Runs the main looper's pending work so the check's toast has been shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is the latest version", String.valueOf(((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.text)).getText()));

        // The menu key opens the same dialog as the settings button.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.about).performClick();
        TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version);
        assertEquals("1.0", String.valueOf(version.getText()));
    }
}

/*
 * Exercises the settings screen, which a field initialiser builds fresh for each test because
 * JUnit makes a new instance per test. The shortcut rows send launcher broadcasts, which
 * lastBroadcast reads back; their target intents are then resolved and started. The about, list
 * update and update check rows open a dialog, start a service and show toasts. The switch and
 * install-location rows write to the sync_setting preferences, which the test reads directly.
 */
package com.lenovo.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.shortcut.CleanAcitivty;
import com.lenovo.optimizer.update.DownRemanetFilesService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the settings screen writes, read here to check what it
     * stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("sync_setting", Context.MODE_PRIVATE);
    private final SyncSettingActivity settings = Robolectric.setupActivity(SyncSettingActivity.class);

    @After
    public void tearDown() {
        System.clearProperty("optimizer.sus.latest");
    }

    private static String toast() {
        return String.valueOf(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes only the newest broadcast, since each click adds one to the list.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void theShortcutsGoToTheLauncherWithTheirNameIconAndTarget() {
        settings.findViewById(R.id.add_onekey_clear_shortcut).performClick();
        Intent onekey = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", onekey.getAction());
        assertEquals("One-key clean", onekey.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.lenovo.optimizer:drawable/onkey_shutcut_green",
                ((Intent.ShortcutIconResource) onekey.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
        // The default of true makes this check fail if the duplicate extra is missing rather than
        // false.
        assertFalse(onekey.getBooleanExtra("duplicate", true));
        assertEquals("The one-key clean shortcut is on the home screen", toast());
        // the launcher starts the target: the one-key clean screen
        Intent target = onekey.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Resolving the target through the package manager shows that the manifest declares the
        // activity it names.
        assertEquals(CleanAcitivty.class.getName(),
                app.getPackageManager().resolveActivity(target, 0).activityInfo.name);
        // Starts the screen from the shortcut's own intent, as the launcher would.
        CleanAcitivty clean = Robolectric.buildActivity(CleanAcitivty.class, target).setup().get();
        assertEquals("One-key optimize", String.valueOf(((TextView) clean.findViewById(R.id.txt_title)).getText()));

        settings.findViewById(R.id.add_optimizer_shortcut).performClick();
        Intent start = lastBroadcast();
        assertEquals("Phone Optimizer", start.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.lenovo.optimizer:drawable/logo",
                ((Intent.ShortcutIconResource) start.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
        target = start.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The app shortcut's target resolves to the splash, the same entry the launcher uses.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(target, 0).activityInfo.name);
        assertEquals("The app's shortcut is on the home screen", toast());
    }

    @Test
    public void aboutTheListUpdateAndTheUpdateCheck() throws Exception {
        settings.findViewById(R.id.items9).performClick();
        assertEquals("1.0", String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version)).getText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_back).performClick();
        // Back dismisses the about dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.items8).performClick();
        // The list update row starts the download service and announces it with a toast.
        assertEquals(DownRemanetFilesService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Updating the leftover-file list…", toast());

        File latest = new File(app.getFilesDir(), "latest.properties");
        // The file names another package, so the check finds nothing for this app even with a
        // higher versionCode.
        Files.write(latest.toPath(), "package=com.example.other\nversionCode=9\n".getBytes());
        System.setProperty("optimizer.sus.latest", latest.getPath());
        settings.findViewById(R.id.items7).performClick();
        // Runs pending main-looper work so the check's toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No update was found for this app", toast());
    }

    @Test
    public void theApkSwitchAndTheInstallLocationAreKeptForTheApkManager() {
        // The switch starts selected; the first click clears it and stores clear_apk as true, and
        // the second click stores false.
        assertTrue(settings.findViewById(R.id.setting_switch).isSelected());
        settings.findViewById(R.id.items3).performClick();
        assertFalse(settings.findViewById(R.id.setting_switch).isSelected());
        // The getBoolean defaults are the opposite of the expected values, so a missing key fails
        // the assertion.
        assertTrue(prefs.getBoolean("clear_apk", false));
        settings.findViewById(R.id.items3).performClick();
        assertFalse(prefs.getBoolean("clear_apk", true));

        TextView location = (TextView) settings.findViewById(R.id.installed_location);
        assertEquals("Chosen by the system", String.valueOf(location.getText()));
        settings.findViewById(R.id.items2).performClick();
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Row 2 stores 8 and shows SD card; row 1, picked below, stores 16 and shows Phone
        // storage.
        shadowOf(rows).performItemClick(2);
        // The default of 0 matches neither 8 nor 16, so a missing key fails.
        assertEquals(8, prefs.getInt("installed_location", 0));
        assertEquals("SD card", String.valueOf(location.getText()));
        settings.findViewById(R.id.items2).performClick();
        rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(rows).performItemClick(1);
        assertEquals(16, prefs.getInt("installed_location", 0));
        assertEquals("Phone storage", String.valueOf(location.getText()));
    }
}

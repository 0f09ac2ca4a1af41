/*
 * Drives the background optimizer service against a fake phone and checks its two notices: id 1
 * offers to stop auto-start and id 2 offers to move apps to the SD card. Each test installs user
 * apps, broadcasts their arrival, then starts the service with the intent that broadcast queued,
 * so the notices exist before any assertion. A tap replays a notice's content intent into a fresh
 * service instance. RootPhone's journal shows which root commands were issued, and RootPhone.apply
 * carries them into the package manager so their effect can be checked. setUp points the service
 * at a one-line mounts table and resets shared state, and tearDown restores the mounts property.
 */
package com.lenovo.optimizer.background;

import static com.lenovo.optimizer.TestPhone.broadcast;
import static com.lenovo.optimizer.TestPhone.install;
import static com.lenovo.optimizer.TestPhone.receiver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import galdevio.app.Services;
import galdevio.app.Wait;
import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class OptimizerServiceTest {

    /**
     * The property's value before setUp replaced it, captured at construction so tearDown can put
     * it back.
     */
    private final String mounts = System.getProperty("optimizer.mounts");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // A temp mounts table whose only line mounts a vfat volume at /storage/1234-ABCD; the move
        // test expects that last path segment, 1234-ABCD, as the target of pm move-package.
        File table = RuntimeEnvironment.getTempDirectory().create("phone").resolve("mounts").toFile();
        Files.write(table.toPath(), "/dev/block/vold/179:65 /storage/1234-ABCD vfat rw 0 0".getBytes());
        System.setProperty("optimizer.mounts", table.getPath());
        // Reset before every test so no journal entries or service state carry over from an
        // earlier test.
        Services.reset();
        RootPhone.reset();
    }

    @After
    public void tearDown() {
        System.setProperty("optimizer.mounts", mounts);
    }

    /** An app the user installs, with a receiver for the phone's start; the phone then announces it. */
    private void installed(String pkg, int flags, int location) throws Exception {
        // The label is the package name after its first 12 characters, so "com.example.weather" is
        // labelled "weather".
        PackageInfo info = install(pkg, pkg.substring(12), flags);
        info.applicationInfo.installLocation = location;
        receiver(pkg, "Boot", null, Intent.ACTION_BOOT_COMPLETED);
        // The ADDED broadcast leaves a service start queued; the next line takes that intent and
        // runs it, so both notices are posted by the time installed returns.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        run(shadowOf(app).getNextStartedService());
    }

    private void run(Intent command) {
        // Each call builds and creates a new service instance, then delivers the command with
        // flags 0 and start id 1.
        Robolectric.buildService(OptimizerService.class, command).create().startCommand(0, 1);
    }

    private String text(int id) {
        Notification notice = shadowOf(notices).getNotification(id);
        // Null when no notice with that id was posted; otherwise the text of the text view in its
        // inflated custom layout.
        return notice == null ? null
                : String.valueOf(((TextView) notice.contentView.apply(app, null).findViewById(R.id.text)).getText());
    }

    /** Taps the notice: the service gets its action. */
    private void tap(int id) {
        // The notice's content intent wraps the service intent; replaying the saved intent stands
        // in for the system delivering the tap.
        run(shadowOf(shadowOf(notices).getNotification(id).contentIntent).getSavedIntent());
    }

    @Test
    public void aNewAppIsOfferedToStopItsAutoStartAndToMoveAndTheNoticesDoIt() throws Exception {
        // hardware accelerated, as the phone marks an app made for Android 4.0 or later
        installed("com.example.weather", ApplicationInfo.FLAG_HARDWARE_ACCELERATED, PackageInfo.INSTALL_LOCATION_AUTO);
        assertEquals("1 new apps start by themselves. Tap to stop their auto-start.", text(1));
        assertEquals("1 new apps can move to the SD card. Tap to move them.", text(2));

        tap(1);
        // The auto-start tap disables only the app's boot receiver, not the whole package.
        assertEquals(Arrays.asList("pm disable com.example.weather/com.example.weather.Boot"), RootPhone.journal());
        assertEquals("Auto-start stopped for 1 apps, 0 failed", text(1));
        RootPhone.apply(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName("com.example.weather", "com.example.weather.Boot")));

        tap(2);
        // Polls until the notice reports the move, because the result text and the journal are
        // checked only after it.
        Wait.until(() -> text(2).startsWith("1 apps moved"));
        assertEquals("1 apps moved to the SD card, 0 failed", text(2));
        // After the earlier apply the journal starts over, so it holds the move alone, aimed at
        // the volume name taken from the mounts table.
        assertEquals(Arrays.asList("pm move-package com.example.weather 1234-ABCD"), RootPhone.journal());
        RootPhone.apply(app);
        assertTrue((shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.weather")
                .applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
    }

    @Test
    public void systemAppsAndAppsThatStayOnThePhoneGetNoNotice() throws Exception {
        // The system app gets neither notice and the internal-only app gets only the auto-start
        // one, so the first count is 1 and notice 2 is never posted.
        installed("com.example.system", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_AUTO);
        installed("com.example.internal", 0, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        assertEquals("1 new apps start by themselves. Tap to stop their auto-start.", text(1));
        assertNull(text(2));
    }

    @Test
    public void aDisabledAppIsEnabledAgainAndARemovedOneLogged() throws Exception {
        installed("com.example.mail", 0, PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);
        app.getPackageManager().setApplicationEnabledSetting("com.example.mail",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The service's own action with a packageName extra; for an app the user disabled, it
        // journals a root enable of the whole package and nothing else.
        run(new Intent("com.lenovo.optimizer.intent.PACKAGE_ADDED_ACTION").putExtra("packageName", "com.example.mail"));
        assertEquals(Arrays.asList("pm enable com.example.mail"), RootPhone.journal());

        // The removal is only logged, under the tag exactly as the receiver spells it.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
        assertTrue(ShadowLog.getLogsForTag("OptimizerReciver-----").stream()
                .anyMatch(log -> log.msg.equals("ACTION_PACKAGE_REMOVED : com.example.mail")));
    }
}

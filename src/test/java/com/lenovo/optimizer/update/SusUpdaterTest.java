/*
 * Exercises SusUpdater's update check against a properties file named by the optimizer.sus.latest
 * system property. A Handler on the main looper stands in for the screen and logs the what and
 * arg1 of each message it gets. check() writes that file, runs one check and drains the main
 * looper so posted messages land before the assertions. A newer version opens
 * VersionUpdateDialogActivity, whose positive button downloads the apk into the cache folder and
 * starts the package installer; a later PACKAGE_REPLACED broadcast for the app's own package is
 * then reported to the screen. Tests cover unusable answers, a check made mid-download, cancelling
 * and a missing network.
 */
package com.lenovo.optimizer.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.TextView;

import com.lenovo.optimizer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import galdevio.app.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SusUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** what and arg1 of each message the screen's handler got */
    private final List<List<Integer>> messages = new ArrayList<List<Integer>>();
    /**
     * Bound to the main looper, so messages wait until the test idles that looper and are then
     * recorded in arrival order.
     */
    private final Handler screen = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            messages.add(Arrays.asList(msg.what, msg.arg1));
        }
    };
    private Activity activity;
    private File entry;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        entry = new File(app.getFilesDir(), "latest.properties");
        // The property is cleared in tearDown so the path does not outlive the test.
        System.setProperty("optimizer.sus.latest", entry.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("optimizer.sus.latest");
    }

    private SusUpdater check(String latest) throws IOException {
        // With null the file is left as it is: missing after a delete, or holding the previous
        // check's entry.
        if (latest != null)
            Files.write(entry.toPath(), latest.getBytes(StandardCharsets.UTF_8));
        SusUpdater updater = new SusUpdater(activity, screen);
        updater.setActivityClass(VersionUpdateDialogActivity.class);
        updater.checkForUpdate();
        // Idling the main looper delivers whatever the check posted to the screen handler before
        // the caller reads queryResult or messages.
        shadowOf(Looper.getMainLooper()).idle();
        return updater;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void answersLatestNotFoundAndFailedQueries() throws IOException {
        // The app's own package at versionCode 1, another package, and a missing entry each give a
        // different queryResult, none of them 0.
        assertEquals(1, check("package=com.lenovo.optimizer\nversionCode=1\n").queryResult);
        assertEquals(2, check("package=com.example.other\nversionCode=9\n").queryResult);
        entry.delete();
        assertEquals(3, check(null).queryResult);
        // a newer version whose size the server left empty is not offered
        check("package=com.lenovo.optimizer\nversionCode=2\nversionName=2.0\nurl=file:/sdcard/optimizer-2.0.apk\nsize=\n"
                + "description=Faster cleanup\n");
        // Each of the four checks sends the screen one message with what 16 and arg1 0, and none
        // starts an activity, so no offer is shown.
        assertEquals(Arrays.asList(Arrays.asList(16, 0), Arrays.asList(16, 0), Arrays.asList(16, 0), Arrays.asList(16, 0)),
                messages);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws IOException {
        File apk = new File(app.getFilesDir(), "optimizer-2.0.apk");
        byte[] bytes = "the new version".getBytes(StandardCharsets.UTF_8);
        Files.write(apk.toPath(), bytes);
        // 50 available blocks of 4096 bytes on the data directory give 204800 bytes, room for the
        // 15-byte apk.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
        // The url is a file: URI of the prepared apk and size is its real length of 15 bytes, so
        // this answer is a complete offer and queryResult is 0.
        SusUpdater updater = check("package=com.lenovo.optimizer\nversionCode=2\nversionName=2.0 beta\nurl="
                + apk.toURI() + "\nsize=" + apk.length() + "\ndescription=Faster cleanup\n");
        assertEquals(0, updater.queryResult);

        // The offer is built from the intent the check started, as the system would launch it.
        VersionUpdateDialogActivity offer = Robolectric
                .buildActivity(VersionUpdateDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("2.0 beta", text(offer, R.id.version));
        // The size entry is shown formatted for display, not as a raw byte count.
        assertEquals(Formatter.formatFileSize(offer, bytes.length), text(offer, R.id.size));
        assertEquals("Faster cleanup", text(offer, R.id.update_content));
        offer.findViewById(R.id.positiveButton).performClick();
        assertTrue(offer.isFinishing());

        // The download keeps the apk's file name and lands in the cache folder; the install intent
        // arrives after the click returns, so it is polled for.
        File downloaded = new File(app.getCacheDir(), "optimizer-2.0.apk");
        final Intent[] install = new Intent[1];
        Wait.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(Uri.fromFile(downloaded), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());

        // Replacing the app's own package produces the last expected message: after the check's 16
        // come 14 and 15, then what 0 with install_succeeded in arg1.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.lenovo.optimizer")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(16, 0), Arrays.asList(14, 0), Arrays.asList(15, 0),
                Arrays.asList(0, R.string.install_succeeded)), messages);
    }

    @Test
    public void aCheckWhileTheUpdateDownloadsStillInstallsTheDownloadedFile() throws Exception {
        // the download server answers once the test lets it
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, read back through getAddress when the
        // url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks on the latch, so the download is still in flight while the second
        // check runs; InterruptedException is rethrown as IOException because that is all the
        // handler may throw.
        server.createContext("/optimizer-2.0.apk", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Three bytes, matching size=3 in the entry.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("new".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
            check("package=com.lenovo.optimizer\nversionCode=2\nversionName=2.0\nurl=http://127.0.0.1:"
                    + server.getAddress().getPort() + "/optimizer-2.0.apk\nsize=3\ndescription=Faster cleanup\n");
            Robolectric.buildActivity(VersionUpdateDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup()
                    .get().findViewById(R.id.positiveButton).performClick();
            // the user checks again while the update downloads
            check(null);
            // The second check reused the entry already on disk; only after it does the server
            // answer, and the installer must still get the file from the first download.
            answer.countDown();
            final Intent[] install = new Intent[1];
            Wait.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Uri.fromFile(new File(app.getCacheDir(), "optimizer-2.0.apk")), install[0].getData());
        } finally {
            // Counting down again frees a handler still waiting if an assertion failed first, so
            // stop(0), which waits no time for open exchanges, can shut the server down.
            answer.countDown();
            server.stop(0);
        }
    }

    @Test
    public void cancelClosesTheOffer() {
        Intent intent = new Intent(app, VersionUpdateDialogActivity.class).putExtra("versionname", "2.0");
        VersionUpdateDialogActivity offer = Robolectric.buildActivity(VersionUpdateDialogActivity.class, intent)
                .setup().get();
        offer.findViewById(R.id.negativeButton).performClick();
        assertTrue(offer.isFinishing());
        // An empty cache folder shows nothing was downloaded.
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void withoutNetworkTheCheckSaysSoAndTheNextCheckAnswersItsOwnScreen() throws IOException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network the check reports so: one message with what 10 and arg1 0.
        network.setActiveNetworkInfo(null);
        SusUpdater first = check("package=com.lenovo.optimizer\nversionCode=1\n");
        assertEquals(Arrays.asList(Arrays.asList(10, 0)), messages);

        network.setActiveNetworkInfo(online);
        // The second check reuses the entry written by the first; its result goes to the new
        // updater while the first keeps -1.
        assertEquals(1, check(null).queryResult);
        assertEquals(-1, first.queryResult);
    }
}

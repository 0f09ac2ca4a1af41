/*
 * Checks DownRemanetFilesService, which fetches the remnant-file list from the URL named
 * updateremanentfiles in the raw url properties and applies it to RemanetFileListDatabase. A
 * RemanentFileServer answers that URL with whatever each test wrote into remanentfiles.xml.
 * update() starts the service and returns the text of its toast. The lastin and expired tags of an
 * applied list are stored through VersionConfig, and while no list has been applied the lastin tag
 * reads 1.
 */
package com.lenovo.optimizer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.widget.TextView;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.RemanetFileListDatabase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import galdevio.app.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.RemanentFileServer;
import unnamed.XmlDatabaseDefinition;

@RunWith(RobolectricTestRunner.class)
public class DownRemanetFilesServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File list;
    private RemanentFileServer server;

    @Before
    public void startServer() throws IOException {
        Properties url = new Properties();
        url.load(app.getResources().openRawResource(R.raw.url));
        list = new File(app.getFilesDir(), "remanentfiles.xml");
        // The server is created before each test and stopped after it; each test writes the list
        // file before it calls update().
        server = new RemanentFileServer(URI.create(url.getProperty("updateremanentfiles")), list);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the service as the settings screen does; the text of the toast it shows. */
    private String update() {
        // Resetting first makes shownToastCount count only toasts from this start, so the wait
        // ends on this service's answer and not on an earlier one's.
        ShadowToast.reset();
        Robolectric.buildService(DownRemanetFilesService.class).create().startCommand(0, 1);
        Wait.until(() -> ShadowToast.shownToastCount() > 0);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Lastin tag 5 carries the Opera row for opera/download; expired tag 4 names the UC Browser
     * row for UCDownloads, which the database built from XmlDatabaseDefinition already holds
     * before the update.
     */
    private static final String LIST = "<remanentfiles><lastinlist><lastintag>5</lastintag>"
            + "<oneapk><appname>Opera</appname><path>opera/download</path><packagename>com.opera.browser</packagename></oneapk>"
            + "</lastinlist><expiredlist><expiredtag>4</expiredtag>"
            + "<oneapk><appname>UC Browser</appname><path>UCDownloads</path><packagename>com.UCMobile</packagename></oneapk>"
            + "</expiredlist></remanentfiles>";

    @Test
    public void newListAddsLastInRowsDropsExpiredOnesAndKeepsItsTags() throws IOException {
        Files.write(list.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        RemanetFileListDatabase db = new RemanetFileListDatabase(app, new XmlDatabaseDefinition(app));
        assertNotNull(db.queryByInstallPath("UCDownloads"));

        assertEquals(app.getString(R.string.updatedatabase_ok), update());
        // The rows and the expired tag are polled for after the toast rather than checked at once;
        // the tencent/MobileQQ row, absent from the list, is expected to remain.
        Wait.until(() -> db.queryByInstallPath("opera/download") != null && db.queryByInstallPath("UCDownloads") == null
                && VersionConfig.getValue("RemanetFiles_expired", app).equals("4"));
        assertEquals("com.opera.browser", db.queryByInstallPath("opera/download").get(0).getPackageName());
        assertNotNull(db.queryByInstallPath("tencent/MobileQQ"));
        assertEquals("5", VersionConfig.getValue("RemanetFiles_lastin", app));
        assertEquals("4", VersionConfig.getValue("RemanetFiles_expired", app));

        // A second run with the same list, whose tags now match the stored ones, answers
        // updatedatabase_new instead of updatedatabase_ok.
        assertEquals(app.getString(R.string.updatedatabase_new), update());
    }

    @Test
    public void aListCutOffIsReportedAndAskedForAgain() throws IOException {
        // the answer breaks off within a tag
        Files.write(list.toPath(), LIST.substring(0, LIST.lastIndexOf("<packagename>") + 5).getBytes(StandardCharsets.UTF_8));
        // The cut is taken at the last opening packagename tag plus five characters, so the file
        // ends in "<pack"; the error is reported and lastin is left at 1, which lets the full list
        // sent next still be applied.
        assertEquals(app.getString(R.string.updatedatabase_error), update());
        assertEquals("1", VersionConfig.getValue("RemanetFiles_lastin", app));

        Files.write(list.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        assertEquals(app.getString(R.string.updatedatabase_ok), update());
        Wait.until(() -> VersionConfig.getValue("RemanetFiles_lastin", app).equals("5"));
    }

    @Test
    public void serverErrorIsReported() {
        // No list file is written in this test, and the service answers with the error string and
        // leaves lastin at 1.
        assertEquals(app.getString(R.string.updatedatabase_error), update());
        assertEquals("1", VersionConfig.getValue("RemanetFiles_lastin", app));
    }
}

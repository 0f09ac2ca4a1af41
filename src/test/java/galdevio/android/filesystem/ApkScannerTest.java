/*
 * Tests ApkScanner on a mounted external storage filled with real archives that apk() builds with
 * the aapt tool, plus a file that is not a zip and a plain text file. scan() starts the scan and
 * pumps the main looper until the callback hands back the list. The test keys the results by path
 * below storage, then checks which folders are skipped, where an installed package's label comes
 * from, and what a broken archive reports.
 */
package galdevio.android.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import galdevio.app.Services;

@RunWith(RobolectricTestRunner.class)
public class ApkScannerTest {

    private File storage;

    @Before
    public void mountStorage() {
        // The archives are written under the external storage directory, which is marked mounted
        // before it is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        Services.reset();
    }

    /** An installable archive of the package, built by aapt as a developer's build would be. */
    public static File apk(File dir, String name, String pkg, String label, String version) throws Exception {
        // Every archive is built in one shared apk folder whose manifest is overwritten on each
        // call, and versionCode is fixed at 7 for all of them; -f lets aapt replace an existing
        // output file.
        File build = RuntimeEnvironment.getTempDirectory().createIfNotExists("apk").toFile();
        File manifest = new File(build, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"7\" android:versionName=\"" + version + "\">"
                + "<application android:label=\"" + label + "\"/></manifest>").getBytes());
        File out = new File(dir, name);
        out.getParentFile().mkdirs();
        // aapt links against the framework resources at a fixed system path, and inheritIO passes
        // its output through to the test's own streams; a non-zero exit fails the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return out;
    }

    private List<ApkInfo> scan() throws InterruptedException {
        // An array holds the result because the lambda cannot assign a local.
        final Object[] found = new Object[1];
        new ApkScanner(RuntimeEnvironment.getApplication().getPackageManager()).startScan(files -> found[0] = files);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each time so a callback posted there runs; if none comes the method returns null.
        for (int i = 0; i < 500 && found[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        List<ApkInfo> apks = (List<ApkInfo>) found[0];
        return apks;
    }

    @Test
    public void scanFindsEachApkWithItsLabelVersionAndInstallState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.nonLocalizedLabel = "Mail (installed)";
        // Installing com.example.mail under a different label lets the test tell whether the label
        // is read from the installed package or from the archive.
        shadowOf(context.getPackageManager()).installPackage(mail);

        apk(storage, "game.apk", "com.example.game", "Game", "2.0");
        apk(storage, "Download/apps/old/mail.apk", "com.example.mail", "Mail", "1.1");
        // broken.apk holds the nine bytes of "not a zip", which later shows as its file size.
        Files.write(new File(storage, "Download/broken.apk").toPath(), "not a zip".getBytes());
        Files.write(new File(storage, "Download/notes.txt").toPath(), "text".getBytes());
        apk(storage, ".hidden/hidden.apk", "com.example.hidden", "Hidden", "1");
        apk(storage, "Android/data/com.example.store/cache.apk", "com.example.store", "Store", "1");

        Map<String, ApkInfo> byPath = new TreeMap<String, ApkInfo>();
        for (ApkInfo info : scan()) {
            // Keys drop the storage prefix and the TreeMap sorts them, so the key set compares as
            // one string.
            byPath.put(info.getPath().substring(storage.getPath().length()), info);
        }
        // The .hidden folder, Android/data and the .txt file are left out, while the archive three
        // folders down is found.
        assertEquals("[/Download/apps/old/mail.apk, /Download/broken.apk, /game.apk]", byPath.keySet().toString());

        ApkInfo game = byPath.get("/game.apk");
        assertEquals("com.example.game", game.getPackageName());
        assertEquals("Game", game.getLabel(context).toString());
        assertEquals("2.0", game.getVersionName());
        assertEquals(7, game.getVersionCode());

        ApkInfo installed = byPath.get("/Download/apps/old/mail.apk");
        // The installed package's label wins over the archive's, but the version is still the
        // archive's 1.1.
        assertEquals("Mail (installed)", installed.getLabel(context).toString());
        assertEquals("1.1", installed.getVersionName());

        ApkInfo broken = byPath.get("/Download/broken.apk");
        assertNull(broken.getPackageName());
        assertNull(broken.getVersionName());
        // With no package read, the label falls back to the file name without .apk.
        assertEquals("broken", broken.getLabel(context).toString());
        assertEquals(9, broken.getFileSize());
    }
}

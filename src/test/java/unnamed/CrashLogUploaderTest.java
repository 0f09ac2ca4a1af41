/*
 * Checks that Application.onCreate uploads the crash folder on external storage to a local
 * CrashReportServer on the port given by the optimizer.crash.port property. A plain log is zipped,
 * sent, and then it and its zip are deleted. A file that is already named .zip but is not a valid
 * zip fails to send and is kept. The test waits until both outcomes appear in the crashrecorder
 * log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import galdevio.app.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.CrashReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashLogUploaderTest {

    /**
     * Matches by prefix, since the failure message carries more text after "send fail : ".
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("crashrecorder"))
            if (item.msg.startsWith(start))
                return true;
        return false;
    }

    @Test
    public void theStartZipsAndPostsTheCrashLogsAndDropsTheZipsTaken() throws IOException {
        CrashReportServer server = new CrashReportServer(Integer.getInteger("optimizer.crash.port"));
        try {
            // Storage must read as mounted, or the crash folder on it is not processed.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File logs = new File(Environment.getExternalStorageDirectory(), "crash");
            logs.mkdirs();
            File trace = new File(logs, "trace.txt");
            Files.write(trace.toPath(), "java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
            File broken = new File(logs, "old.zip");
            Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));

            Application app = RuntimeEnvironment.getApplication();
            // The test calls onCreate itself, so the upload starts here; Wait.until then lets its
            // threads and main thread messages run.
            app.onCreate();
            File traceZip = new File(logs, "trace.zip");
            // Both messages are needed: the success comes from the trace's zip and the failure
            // from old.zip.
            Wait.until(() -> logged("send success") && logged("send fail : "));
            assertFalse(trace.exists());
            assertFalse(traceZip.exists());
            assertTrue(broken.exists());
            // The server received exactly one trace, with the original text, so old.zip delivered
            // nothing.
            assertEquals(Arrays.asList("java.lang.IllegalStateException: boom"), server.traces());
        } finally {
            server.stop();
        }
    }
}

/*
 * Checks that creating a CrashHandler makes it the default uncaught exception handler. It must log
 * every exception in the cause chain under the FeedbackClient tag. It must then pass the very same
 * Throwable on to the handler that was the default before it.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Taken when the test object is made and put back after each test, so that the handler, which
     * is global to the JVM, does not carry over to other tests.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void logsTheCauseChainOnTheChannelAndHandsOn() {
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        // Logger is set up on the Application and its channel checked before the handler exists;
        // the log output is read back from ShadowLog.
        Logger.getInstance(RuntimeEnvironment.getApplication());
        Logger.verifyChannel();
        new CrashHandler();
        Throwable crash = new RuntimeException("outer", new IllegalStateException("inner"));
        // The handler is called directly on the test thread, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        String logged = "";
        // The messages are joined, so the two exceptions may appear in the same log line or in
        // different ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeedbackClient"))
            logged += item.msg;
        assertTrue(logged.contains("RuntimeException: outer"));
        assertTrue(logged.contains("IllegalStateException: inner"));
    }
}

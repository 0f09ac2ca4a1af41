/*
 * Polls a condition while Robolectric's paused main looper is made to run its messages, for code
 * that works on background threads and posts back to the main thread. It gives up with an
 * AssertionError after 30 seconds.
 */
package galdevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the app's worker threads and the main thread's messages run until a condition holds.
 */
public final class Wait {

    public static void until(BooleanSupplier done) {
        until(done, 0);
    }

    /**
     * As until, with the main thread's clock moving on by the given millis at each look, so that
     * delayed messages come too.
     */
    public static void until(BooleanSupplier done, long stepMillis) {
        // The deadline is wall-clock time, not the looper's clock, so even a large stepMillis gets
        // 30 real seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // With stepMillis 0 only messages already due are run; the condition is checked after
            // each run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            try {
                // The sleep gives worker threads time to progress between looks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

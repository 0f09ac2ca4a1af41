/*
 * Installs itself as the default uncaught-exception handler when constructed, keeping the handler
 * it replaces. On a crash it logs the stack traces of the exception and each of its causes through
 * Logger if the channel matches, then passes the crash on.
 */
package unnamed;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultHandler;

    
    
    public CrashHandler()
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        android.util.Log.i("FeedbackClient", "CrashHandler start");
    }

    public final void uncaughtException(Thread thread, Throwable ex)
    {
        try
        {
            if (Logger.isChannelMatched())
            {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                for (Throwable t = ex; t != null; t = t.getCause())
                    t.printStackTrace(printWriter);

                String errString = writer.toString();
                printWriter.close();
                Logger.logError("FeedbackClient", errString);
            }
        }
        catch (Exception e)
        {
            android.util.Log.e("FeedbackClient", "CrashHandler catch exception ", e);
        }
        // The saved handler still runs after logging, and a failure while logging is caught so it
        // cannot stop that hand-off.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
    }
}

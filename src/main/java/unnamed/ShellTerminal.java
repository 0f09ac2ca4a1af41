/*
 * Starts su processes from one ProcessBuilder recipe, with error output merged into standard
 * output. isRooted runs a throwaway su that executes id and exits. getShell keeps one long-lived
 * su process for other code to write commands to, and starts a new one whenever the previous one
 * has exited. getSession, openSession, openShell and getStream all return that same shell.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The "galdevio_root" service: the device's su program run as a process. Its path is the system
 * property optimizer.su, "su" when that is not set.
 */
public final class ShellTerminal {

    private final Context context;
    private Process shell = null;

    public ShellTerminal(Context context) {
        this.context = context;
    }

    private static ProcessBuilder newSu() {
        // The property is read on every call, so a changed optimizer.su applies to the next
        // process; redirectErrorStream puts error lines into the stream the readers scan.
        return new ProcessBuilder(System.getProperty("optimizer.su", "su")).redirectErrorStream(true);
    }

    /**
     * true when su starts and answers "id" as root.
     */
    public final boolean isRooted() {
        Process process = null;
        try {
            process = newSu().start();
            OutputStream out = process.getOutputStream();
            // exit is sent together with id and the input is closed, so su ends by itself and the
            // read loop below reaches end of stream.
            out.write("id\nexit\n".getBytes());
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean root = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("uid=0"))
                    root = true;
            }
            // Both must hold: some line showed uid=0, and the process exited with status 0.
            return process.waitFor() == 0 && root;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            // destroy runs on every path, so no checking process outlives the call.
            if (process != null)
                process.destroy();
        }
    }

    /**
     * The open root shell, started again once the last one has ended; null when su cannot start.
     */
    public final synchronized Process getShell() {
        // Synchronized so two callers cannot start two shells at once; a shell that has exited is
        // replaced, not returned.
        if (shell == null || !shell.isAlive()) {
            try {
                shell = newSu().start();
            } catch (IOException e) {
                Logger.logError("ShellTerminal", "su: " + e.getMessage());
                shell = null;
            }
        }
        return shell;
    }

    public final Process getSession() {
        return getShell();
    }

    public final Process openSession() {
        return getShell();
    }

    public final Process openShell() {
        return getShell();
    }

    public final Process getStream() {
        return getShell();
    }
}

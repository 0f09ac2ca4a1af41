/*
 * Buffers shell command lines in pending and, on run, writes them to a shared root shell process,
 * followed by an echo of a unique end mark. It then reads the shell's output line by line and
 * passes each line, with the batch's id, to the listener until the end mark comes back, so run
 * returns only after the shell has worked through every earlier line. The run, execute, exec and
 * start variants all lead into run; add only queues. Pending text is cleared once written, so a
 * later run sends only new lines.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command lines written to the root shell of ShellTerminal. Each run sends the lines collected so
 * far and waits until the shell has answered all of them; the answer lines go to the reply
 * listener.
 */
public final class ShellCommand {

    public interface ShellReplyListener {
        void onReply(int rid, String message);
    }

    /**
     * Shared by all instances and raised under the class lock, so every batch gets a distinct id
     * even across shells; the first id is 1.
     */
    private static int nextId = 0;

    private final Process shell;
    /**
     * Lines queued since the last run, each ending in a newline.
     */
    private final StringBuilder pending = new StringBuilder();
    private ShellReplyListener listener;

    public ShellCommand(Process shell) {
        this.shell = shell;
    }

    public final void setReplyListener(ShellReplyListener listener) {
        this.listener = listener;
    }

    /** Adds one command line, made of the parts as they are. */
    public final ShellCommand add(String[] parts) {
        // Parts are joined with no separator, so add(new String[] { "ls ", "/data" }) queues "ls
        // /data\n"; callers supply their own spaces.
        for (String part : parts)
            pending.append(part);
        pending.append('\n');
        return this;
    }

    public final ShellCommand addCommands(String[] parts) {
        return add(parts);
    }

    public final ShellCommand append(String command) {
        return add(new String[] { command });
    }

    public final ShellCommand run() throws IOException {
        if (shell == null)
            throw new IOException("no root shell");
        int rid;
        synchronized (ShellCommand.class) {
            rid = ++nextId;
        }
        // For id 7 the shell is told to echo "--done 7--"; the loop stops only on a line exactly
        // equal to it, so output that merely contains the mark does not end the batch.
        String done = "--done " + rid + "--";
        // One command batch at a time on a shell, each reading only up to its own end mark.
        synchronized (shell) {
            OutputStream out = shell.getOutputStream();
            // The echo goes after the queued lines, so the shell runs it only when they have
            // finished; with nothing queued, only the echo is sent.
            out.write((pending.toString() + "echo " + done + "\n").getBytes());
            out.flush();
            // Cleared right after writing, so the same lines are not sent again even if reading
            // fails below.
            pending.setLength(0);
            String line;
            // Output is read to the end mark even when no listener is set, since the next batch
            // must not find this batch's lines in the stream.
            while ((line = readLine(shell.getInputStream())) != null && !line.equals(done)) {
                if (listener != null)
                    listener.onReply(rid, line);
            }
            // A null line means the stream ended before the end mark, so the shell exited without
            // answering the batch.
            if (line == null)
                throw new IOException("root shell ended");
        }
        return this;
    }

    /**
     * Reads straight from the process stream one byte at a time, with no buffer, so nothing past
     * the newline is consumed and the next batch's lines stay in the stream. Returns null only at
     * end of stream with nothing read, so a last line without a newline is still returned. Bytes
     * become text in the platform charset.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        return c == -1 && line.size() == 0 ? null : line.toString();
    }

    public final ShellCommand run(String command) throws IOException {
        return append(command).run();
    }

    public final ShellCommand run(String[] parts) throws IOException {
        return add(parts).run();
    }

    public final ShellCommand execute() throws IOException {
        return run();
    }

    public final ShellCommand execute(String[] parts) throws IOException {
        return run(parts);
    }

    public final ShellCommand exec(String command) throws IOException {
        return run(command);
    }

    public final ShellCommand exec(String[] parts) throws IOException {
        return run(parts);
    }

    public final ShellCommand start() throws IOException {
        return run();
    }

    public final ShellCommand flush() throws IOException {
        // Runs only when lines are queued; otherwise it returns without touching the shell, so it
        // cannot fail on a missing shell.
        return pending.length() > 0 ? run() : this;
    }

    /** The commands sent so far have all been answered when run returns. */
    public final int waitFor() {
        return 0;
    }

    /** Ends the shell; the terminal starts a new one for the next command. */
    public final void close() throws IOException {
        if (shell != null) {
            shell.getOutputStream().write("exit\n".getBytes());
            shell.getOutputStream().flush();
            // If the wait is interrupted, the process is killed instead, so none is left running.
            try {
                shell.waitFor();
            } catch (InterruptedException e) {
                shell.destroy();
            }
        }
    }
}

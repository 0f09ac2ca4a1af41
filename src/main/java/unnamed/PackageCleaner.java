/*
 * Runs package operations as commands in the root shell that the "galdevio_root" service supplies.
 * Component switching and cache clearing run their command on the calling thread and turn an
 * IOException into an OptimizerException. Moving and installing go through runPm, which runs the
 * pm command on a new thread, collects the failure line through pmFailure and maps it to an int
 * with failureCode before calling back. The three availability checks all reduce to the shell's
 * isRooted.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;

import galdevio.android.filesystem.StorageVolumes;

/**
 * The "galdevio_package" service: package operations that need the system's rights.
 */
public class PackageCleaner {

    protected final Context context;

    public PackageCleaner(Context context) {
        this.context = context;
    }

    /** The app's root shell service. */
    protected final ShellTerminal rootShell() {
        // Looked up through the application context on each call, so the application must answer
        // that service name.
        return (ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root");
    }

    /**
     * Enables or disables another app's component as the phone's pm does it, in the root shell.
     */
    public final void setComponentState(ComponentName component, int state) throws OptimizerException {
        ShellCommand command = new ShellCommand(rootShell().getShell());
        try {
            // Any state other than enabled, including the default state, becomes pm disable; for
            // component a.b/a.b.R the line is "pm disable a.b/a.b.R".
            command.run((state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? "pm enable " : "pm disable ")
                    + component.flattenToString());
            command.close();
        } catch (IOException e) {
            throw new OptimizerException(e.getMessage());
        }
    }

    /**
     * System apps are shown where the root shell lets the app change them.
     */
    public final boolean isSystemAppsVisible() {
        return rootShell().isRooted();
    }

    /**
     * One app's cache is cleared where the root shell lets the app reach its folder.
     */
    public final boolean isSupported() {
        return isSystemAppsVisible();
    }

    /**
     * Removes the package's cache folder in the root shell, then tells the observer, when one is
     * given.
     */
    public final void clearCache(String packageName, IPackageDataObserver observer) throws OptimizerException {
        try {
            ShellCommand command = new ShellCommand(rootShell().getShell());
            // A missing package throws NameNotFoundException before any command runs; the line
            // removes the cache folder under the app's data directory.
            command.run("rm -r " + context.getPackageManager().getApplicationInfo(packageName, 0).dataDir + "/cache");
            command.close();
            // succeeded is always true here: rm's own output is not read, and only an IOException
            // counts as failure.
            if (observer != null)
                observer.onRemoveCompleted(packageName, true);
        } catch (PackageManager.NameNotFoundException | IOException | RemoteException e) {
            throw new OptimizerException(e.getMessage());
        }
    }

    public final PackageManager getService() {
        return context.getPackageManager();
    }

    /**
     * APKs are installed without the system installer where the root shell lets the app run pm.
     */
    public final boolean isRootAvailable() {
        return isSystemAppsVisible();
    }

    /**
     * Moves the package with pm in the root shell: flags 1 to the phone's own storage, 2 to the SD
     * card (the volume pm knows by the name the card is mounted under). The observer hears the
     * result from a worker thread.
     */
    public final void movePackage(final String packageName, final IPackageMoveObserver observer, int flags)
            throws OptimizerException {
        String card = StorageVolumes.getMoveableStorage().getPath();
        // Any flag but MOVE_INTERNAL uses the last path segment of the movable storage, so a card
        // at /storage/sdcard1 gives "pm move-package a.b sdcard1". With no card path the command
        // is null and runPm answers with a failure.
        String volume = flags == PackageManager.MOVE_INTERNAL ? "internal" : card == null ? null : new File(card).getName();
        runPm(volume == null ? null : "pm move-package " + packageName + " " + volume, new PmAnswer() {
            @Override
            public void onAnswer(int code) throws RemoteException {
                observer.packageMoved(packageName, code);
            }
        });
    }

    /**
     * Installs the archive with pm in the root shell; flags 2 replaces an installed version, 8 puts
     * it on the SD card, 16 on the phone. The callback hears the archive's package and the result
     * from a worker thread.
     */
    public final void installPackage(Uri apk, final PackageInstallListener.PackageInstallCallback callback, int flags)
            throws OptimizerException {
        // The package name comes from the archive itself; an unreadable archive leaves it null,
        // and the callback still gets null along with the result code.
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        final String packageName = archive == null ? null : archive.packageName;
        // The replace bit adds -r, the 8 bit adds -s and the internal bit adds -f, so replace with
        // 8 gives "pm install -r -s /path/x.apk". The path is used as a file path, so apk must be
        // a file URI.
        runPm("pm install" + ((flags & PackageManager.INSTALL_REPLACE_EXISTING) != 0 ? " -r" : "")
                + ((flags & 8) != 0 ? " -s" : "") + ((flags & PackageManager.INSTALL_INTERNAL) != 0 ? " -f" : "")
                + " " + apk.getPath(), new PmAnswer() {
            @Override
            public void onAnswer(int code) throws RemoteException {
                callback.onPackageInstalled(packageName, code);
            }
        });
    }

    private interface PmAnswer {
        void onAnswer(int code) throws RemoteException;
    }

    /**
     * Runs the pm command line on a worker thread and answers 1 when pm does not report a failure,
     * else the code of pm's "Failure [REASON]"; no command line has nowhere to move to (-5).
     */
    private void runPm(final String command, final PmAnswer answer) throws OptimizerException {
        final Process shell = rootShell().getShell();
        // A missing shell fails at once on the caller's thread, before any thread starts, so the
        // callback is never called in that case.
        if (shell == null)
            throw new OptimizerException("no root shell");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failure;
                // A null command goes through the same parsing as a pm reply, so it reaches the
                // callback like any other failure.
                if (command == null) {
                    failure = "Failure [-5]";
                } else {
                    try {
                        failure = pmFailure(shell, command);
                    } catch (IOException e) {
                        // The exception text goes in brackets and is parsed like pm's reason; text
                        // that is neither a number nor a field name maps to
                        // INSTALL_FAILED_INTERNAL_ERROR.
                        failure = "Failure [" + e.getMessage() + "]";
                    }
                }
                try {
                    // An empty failure string means success and answers 1; a RemoteException from
                    // the callback is only logged, since nothing on this thread can take it.
                    answer.onAnswer(failure.length() == 0 ? 1 : failureCode(failure));
                } catch (RemoteException e) {
                    Logger.logError("PackageCleaner", e.toString());
                }
            }
        }).start();
    }

    /**
     * Runs the pm command line in the root shell and gives pm's "Failure [...]" answer, "" when
     * pm reports none.
     */
    protected static String pmFailure(Process shell, String command) throws IOException {
        final StringBuilder failure = new StringBuilder();
        ShellCommand pm = new ShellCommand(shell);
        pm.setReplyListener(new ShellCommand.ShellReplyListener() {
            @Override
            public void onReply(int rid, String message) {
                // Every line starting with "Failure" is appended, so two such lines run together
                // and failureCode reads the first bracket.
                if (message.startsWith("Failure"))
                    failure.append(message);
            }
        });
        pm.run(command);
        // Holds what the listener has collected by the time run returns.
        return failure.toString();
    }

    /**
     * The platform's code for pm's "Failure [REASON: text]": a number as it is, a name as the
     * PackageManager constant of that name.
     */
    private static int failureCode(String reply) {
        // Takes the text after the first '[' up to the first ']' or ':', so "Failure [-5]" gives
        // "-5" and "Failure [SOME_NAME: text]" gives "SOME_NAME". Without a '[', indexOf gives -1
        // and the reply is read from its start.
        String reason = reply.substring(reply.indexOf('[') + 1).split("[]:]")[0].trim();
        try {
            return Integer.parseInt(reason);
        } catch (NumberFormatException e) {
            try {
                // The name is looked up as a public field of PackageManager by reflection; any
                // name not found falls back to INSTALL_FAILED_INTERNAL_ERROR.
                return PackageManager.class.getField(reason).getInt(null);
            } catch (ReflectiveOperationException unknown) {
                return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
            }
        }
    }
}

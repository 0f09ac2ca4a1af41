package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * The package service under the name its root-checking callers use; "galdevio_package" is one.
 */
public class RootChecker extends PackageCleaner {

    public RootChecker(Context context) {
        super(context);
    }

    /**
     * true when the app's root shell answers as root.
     */
    public final boolean isRooted() {
        return ((ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root")).isDebugMode();
    }

    public final boolean hasRootPermission() {
        return isRooted();
    }

    /**
     * Uninstalls the package with pm through the root shell; pm answers "Failure [...]" when it
     * cannot.
     */
    public final void uninstallPackage(String packageName) throws OptimizerException {
        ShellTerminal terminal = (ShellTerminal) context.getApplicationContext().getSystemService("galdevio_root");
        final StringBuilder failure = new StringBuilder();
        ShellCommand command = new ShellCommand(terminal.getShell());
        command.setReplyListener(new ShellCommand.ShellReplyListener() {
            @Override
            public void onReply(int rid, String message) {
                if (message.startsWith("Failure"))
                    failure.append(message);
            }
        });
        try {
            command.run("pm uninstall " + packageName);
        } catch (IOException e) {
            throw new OptimizerException(e.getMessage());
        }
        if (failure.length() > 0)
            throw new OptimizerException(failure.toString());
    }
}

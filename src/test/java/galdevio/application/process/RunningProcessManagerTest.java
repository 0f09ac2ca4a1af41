/*
 * Checks that RunningProcessManager merges the ActivityManager's processes, services and tasks
 * into a SparseArray of RunningProcessInfo keyed by pid. It also checks that the memory set on a
 * ProcessItem is reported as size and text. The test fills the Robolectric ActivityManager shadow,
 * and loadProcesses answers later through a callback, so the main looper is polled until the
 * result arrives.
 */
package galdevio.application.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galdevio.app.Services;

@RunWith(RobolectricTestRunner.class)
public class RunningProcessManagerTest {

    private Context context;

    @Before
    public void setUp() {
        // Clears services cached from an earlier test's Application, so that lookups reach this
        // test's package manager and ActivityManager.
        Services.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Only nonLocalizedLabel is set, so the label read back is exactly the given string.
     */
    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Each pid gets its own uid, for example pid 101 gives 10101.
     */
    private static RunningAppProcessInfo process(int pid, String name, String... packages) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, packages);
        info.uid = 10000 + pid;
        return info;
    }

    private static RunningServiceInfo service(int pid, String process) {
        RunningServiceInfo info = new RunningServiceInfo();
        info.pid = pid;
        info.process = process;
        // The package is the part of the process name before ':', so "com.example.music:player"
        // gives com.example.music, whose label is Music.
        info.service = new ComponentName(process.split(":")[0], "Service" + pid);
        return info;
    }

    @Test
    public void runningProcessesComeByPidWithTheirPackagesAndMemory() throws Exception {
        install("com.example.mail", "Mail");
        install("com.example.music", "Music");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The pid 0 entries (com.example.gone and the idle service) are absent from the expected
        // list. Pid 104 exists only as a service and comes out with null packages. The first
        // package of the system process, android, is not installed, so its label is the package
        // name.
        shadowOf(am).setProcesses(Arrays.asList(
                process(101, "com.example.mail", "com.example.mail"),
                process(102, "com.example.mail:sync", "com.example.mail"),
                process(0, "com.example.gone", "com.example.gone"),
                process(103, "system", "android", "com.android.settings")));
        shadowOf(am).setServices(Arrays.asList(service(102, "com.example.mail:sync"),
                service(104, "com.example.music:player"), service(0, "com.example.idle")));
        RunningTaskInfo task = new RunningTaskInfo();
        task.baseActivity = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(am).setTasks(Arrays.asList(task));

        final Object[] result = new Object[1];
        // The callback runs later, so the one-element array carries its result to the polling
        // loop.
        new RunningProcessManager().loadProcesses(processes -> result[0] = processes);
        // Polls at most 500 times 10 ms, about 5 seconds; if the callback never fires, processes
        // stays null.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        SparseArray<RunningProcessInfo> processes = (SparseArray<RunningProcessInfo>) result[0];

        StringBuilder found = new StringBuilder();
        for (int i = 0; i < processes.size(); i++) {
            RunningProcessInfo info = processes.valueAt(i);
            found.append(info.getPid()).append(' ').append(info.getPackageName()).append(' ')
                    .append(info.getLabel(context)).append(" (").append(info.getPackageNames()).append(")\n");
        }
        // SparseArray iterates in ascending key order, hence 101 to 104; a ':' suffix of the
        // process name shows in the label, as in "Mail [sync]".
        assertEquals("101 com.example.mail Mail (com.example.mail)\n"
                + "102 com.example.mail Mail [sync] (com.example.mail)\n"
                + "103 android android (android,com.android.settings)\n"
                + "104 com.example.music Music [player] (null)\n", found.toString());

        // dalvikPss 2048 + nativePss 1024 = 3072 KB, which getSize returns in bytes as 3072 × 1024
        // = 3145728.
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        memory.dalvikPss = 2048;
        memory.nativePss = 1024;
        ProcessItem item = new ProcessItem(processes.get(102));
        item.setMemoryInfo(memory);
        assertEquals(3072L * 1024, item.getSize());
        // The memory set on the ProcessItem shows through the wrapped RunningProcessInfo: 3145728
        // bytes in units of 1000 × 1000 gives 3.15 MB.
        assertEquals("3.15 MB", processes.get(102).getMemoryText(context));
    }
}

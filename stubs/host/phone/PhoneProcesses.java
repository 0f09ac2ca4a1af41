// Stand-in for the phone's activity manager where Robolectric's keeps no memory figures: each running
// process has the memory (PSS) the test gave it, and ending a package's processes takes them off the
// running lists and gives their memory back to the phone's free memory (the meminfo file that the
// system property optimizer.meminfo names, when it is set). Registered for all tests.
package phone;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.os.Debug;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Tests set each pid's kB with setMemory; getProcessMemoryInfo reports that figure, and
 * killBackgroundProcesses adds it up for the pids it ends, so a killed package's memory shows up
 * as growth of MemFree in the meminfo file.
 */
@Implements(ActivityManager.class)
public class PhoneProcesses extends ShadowActivityManager {

    /** kB of memory per pid. */
    private static final Map<Integer, Integer> memory = new HashMap<Integer, Integer>();

    /** The memory the running process with this pid takes, in kB. */
    public static void setMemory(int pid, int kilobytes) {
        memory.put(pid, kilobytes);
    }

    @Resetter
    public static void reset() {
        memory.clear();
        ShadowActivityManager.reset();
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only dalvikPss is filled in; the other PSS fields stay 0, where Android measures
            // each process.
            infos[i].dalvikPss = memory.getOrDefault(pids[i], 0);
        }
        return infos;
    }

    @Override
    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
        List<Integer> ended = new ArrayList<Integer>();
        long freed = 0;
        for (RunningAppProcessInfo process : getRunningAppProcesses()) {
            if (process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
                ended.add(process.pid);
                freed += memory.getOrDefault(process.pid, 0);
            } else {
                left.add(process);
            }
        }
        setProcesses(left);
        List<RunningServiceInfo> services = new ArrayList<RunningServiceInfo>(getRunningServices(Integer.MAX_VALUE));
        services.removeIf(service -> ended.contains(service.pid));
        setServices(services);
        String meminfo = System.getProperty("optimizer.meminfo");
        if (meminfo != null && freed > 0)
            addFreeMemory(Paths.get(meminfo), freed);
    }

    private static void addFreeMemory(Path meminfo, long kilobytes) {
        try {
            List<String> lines = new ArrayList<String>();
            for (String line : Files.readAllLines(meminfo)) {
                String[] fields = line.split(":\\s+");
                if (fields[0].equals("MemFree"))
                    line = "MemFree: " + (Long.parseLong(fields[1].split("\\s+")[0]) + kilobytes) + " kB";
                lines.add(line);
            }
            Files.write(meminfo, lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the phone's activity manager service, the hidden IActivityManager that
// ActivityManagerNative.getDefault() gives: it lists the processes, services and tasks running on the
// phone Robolectric holds (what the test gave its ActivityManager). Registered for all tests.
package phone;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class PhoneActivityManager {

    @Implementation
    protected static IActivityManager getDefault() {
        // This stub makes a new proxy on each call, unlike Android, whose getDefault hands out one
        // shared instance.
        return ReflectionHelpers.createDelegatingProxy(IActivityManager.class, new PhoneActivityManager());
    }

    private static ActivityManager running() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        return running().getRunningAppProcesses();
    }

    public List<ActivityManager.RunningServiceInfo> getServices(int maxNum, int flags) {
        return running().getRunningServices(maxNum);
    }

    public List<ActivityManager.RunningTaskInfo> getTasks(int maxNum) {
        return running().getRunningTasks(maxNum);
    }
}

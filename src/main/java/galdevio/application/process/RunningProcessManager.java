/*
 * Builds a pid-keyed map of RunningProcessInfo from three activity-manager queries, run in order:
 * app processes, then up to 100 services, then up to 100 tasks. Processes and services create or
 * extend the entry for their pid, while a task attaches only to existing entries whose package
 * list contains its base package, so tasks have to come last. The default filter drops app-process
 * and service records whose pid is 0. loadProcesses runs the collection on an AsyncTask and passes
 * the result to the callback; after a RemoteException that result is null.
 */
package galdevio.application.process;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import unnamed.Filter;
import unnamed.QueryCallback;

public final class RunningProcessManager {
    
    /**
     * matchesFilter treats a null filter as matching nothing, so every record would be kept.
     */
    private ZeroPidFilter filter = new DefaultFilter();
    private boolean quietLogs = false;
    /**
     * Fetched once at construction; loadProcesses does nothing while it is null.
     */
    private IActivityManager activityManager = ActivityManagerNative.getDefault();

    // Matches app processes and services whose pid is 0
    public abstract static class ZeroPidFilter implements Filter {
        @Override
        public final boolean test(Object o) {
            boolean result = false;
            // Any argument that is not a Parcelable throws ClassCastException here.
            Parcelable info = (Parcelable) o;
            if (info instanceof RunningAppProcessInfo) {
                result = ((RunningAppProcessInfo) info).pid == 0;
            } else if (info instanceof RunningServiceInfo) {
                result = ((RunningServiceInfo) info).pid == 0;
            } else if (info instanceof RunningTaskInfo) {
                // Task records carry no pid check, so they are never excluded.
                result = false;
            }
            return result;
        }
    }

    private final class DefaultFilter extends ZeroPidFilter {
    }

    public final void loadProcesses(QueryCallback<SparseArray<RunningProcessInfo>> cb) {
        // Does nothing, without calling back, when the callback or the activity manager is null.
        if (activityManager != null && cb != null) {
            final ProcessLoadTask task = new ProcessLoadTask(cb);
            task.execute();
        }
    }

    private final class ProcessLoadTask extends AsyncTask<Void, Void, SparseArray<RunningProcessInfo>> {

        private QueryCallback<SparseArray<RunningProcessInfo>> callback = null;

        public ProcessLoadTask(QueryCallback<SparseArray<RunningProcessInfo>> cb) {
            callback = cb;
        }

        @Override
        protected final SparseArray<RunningProcessInfo> doInBackground(Void[] params) {
            // Runs on the task's worker thread, so the binder queries stay off the calling thread.
            return collectProcesses();
        }

        @Override
        protected final void onPostExecute(SparseArray<RunningProcessInfo> result) {
            if (callback != null) {
                // Delivered on the main thread; result may be null if a remote call failed.
                callback.onResult(result);
            }
        }

    }

    /**
     * Called directly, this makes blocking binder calls on the caller's thread.
     */
    public final SparseArray<RunningProcessInfo> collectProcesses() {
        SparseArray<RunningProcessInfo> collectedItems = null;
        try {
            collectedItems = new SparseArray<RunningProcessInfo>();
            List<RunningAppProcessInfo> runningProcList = activityManager.getRunningAppProcesses();
            collectInto(runningProcList, collectedItems);

            List<RunningServiceInfo> runningServices = activityManager.getServices(100, 0);
            collectInto(runningServices, collectedItems);

            List<RunningTaskInfo> runningTasks = activityManager.getTasks(100);
            collectInto(runningTasks, collectedItems);

            if (!quietLogs) {
                Log.d("RunningProcessManager", "Before initProcessesMemoryInfos");
                Log.d("RunningProcessManager", "end initProcessesMemoryInfos");
            }
        } catch (RemoteException e) {
            // Any remote failure discards the entries already collected rather than returning a
            // partial map.
            collectedItems = null;
        }
        return collectedItems;
    }
    
    /**
     * Dispatches on each element's runtime type; elements of any other type are skipped.
     */
    private final <T> void collectInto(List<T> src, SparseArray<RunningProcessInfo> collectedItems) {
        for (T obj : src) {
            if (obj instanceof RunningAppProcessInfo) {
                Log.d("RunningProcessManager", "RunningApp pid="+((RunningAppProcessInfo)obj).pid+ "packagename="+((RunningAppProcessInfo)obj).processName);
                addAppProcess((RunningAppProcessInfo) obj, collectedItems);
            } else if (obj instanceof RunningServiceInfo) {
                Log.d("RunningProcessManager", "RunningService pid="+((RunningServiceInfo)obj).pid+ "packagename="+((RunningServiceInfo)obj).process);
                addService((RunningServiceInfo) obj, collectedItems);
            } else if (obj instanceof RunningTaskInfo) {
                Log.d("RunningProcessManager", "RunningTask packagename="+((RunningTaskInfo)obj).baseActivity.getPackageName());
                addTaskInfo((RunningTaskInfo) obj, collectedItems);
            }
        }
    }

    private static <T> boolean matchesFilter(Filter<T> f, T object) {
        // A true result means the record is excluded from the map.
        return f != null && f.test(object);
    }

    private void addAppProcess(RunningAppProcessInfo appProcess, SparseArray<RunningProcessInfo> collectedItems) {
        if (!matchesFilter(filter, appProcess)) {
            // An entry that already exists for this pid is reused and refreshed rather than
            // replaced.
            RunningProcessInfo proc = collectedItems.get(appProcess.pid);
            if (proc == null) {
                // The uid and process name come from whichever record first created the entry for
                // this pid.
                proc = new RunningProcessInfo(appProcess.pid, appProcess.uid, appProcess.processName);
            }
            proc.setAppProcessInfo(appProcess);
            collectedItems.put(appProcess.pid, proc);
        }
    }

    private void addService(RunningServiceInfo service, SparseArray<RunningProcessInfo> collectedItems) {
        if (!matchesFilter(filter, service)) {
            RunningProcessInfo process = collectedItems.get(service.pid);
            if (process == null) {
                // Entries created here have no package list, since only setAppProcessInfo sets
                // one.
                process = new RunningProcessInfo(service.pid, service.uid, service.process);
            }
            process.addService(service);
            collectedItems.put(service.pid, process);
        }
    }

    private void addTaskInfo(RunningTaskInfo runningTaskInfo, SparseArray<RunningProcessInfo> collectedItems) {
        if (!matchesFilter(filter, runningTaskInfo)) {
            // Matches against package lists, so entries made only from services never receive
            // tasks.
            final String pkgName = runningTaskInfo.baseActivity.getPackageName();
            final int size = collectedItems.size();
            // Every matching entry gets the task, so one task can attach to several processes that
            // share its package.
            for (int i = 0; i < size; i++) {
                RunningProcessInfo androidRunningProcessInfo = collectedItems.valueAt(i);
                if (androidRunningProcessInfo.containsPackage(pkgName)) {
                    androidRunningProcessInfo.addTask(runningTaskInfo);
                }
            }
        }
    }
}

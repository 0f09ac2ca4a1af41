/*
 * Lists running processes for a clean-up screen. startScan clears the list, and for every process
 * the scanner returns, filterProcess drops the home launcher, this app, the default input method
 * and packages from DisabledServiceManager's two lists. It then attaches memory info, checks and
 * totals the rows that are not whitelisted, and merges same-package processes into an existing
 * row. The rows are then sorted. Alongside the ArrayAdapter's own storage, kept rows are tracked
 * in the processes list, which counts, labels and removal read. Subclasses supply bindView for
 * each row, and refresh runs after every scan.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Debug.MemoryInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;

import com.galdevio.ui.DisabledServiceManager;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.WhiteListDatabase;
import com.lenovo.optimizer.database.WhiteListTable;
import com.lenovo.optimizer.intentmanager.ApplicationIntentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import galdevio.application.process.ProcessItem;
import galdevio.application.process.RunningProcessInfo;
import galdevio.application.process.RunningProcessManager;

public abstract class RunningProcessAdapter extends ArrayAdapter implements OnItemClickListener, OnItemLongClickListener,
        ClearableAdapter {
    private final String tag = "ScanRunningProcess";

    /**
     * Used only by removeProcess, to kill each package of a removed row.
     */
    private AppManagerProxy appManager;

    private ActivityManager activityManager;

    /**
     * Separate from the adapter's own storage, so whitelist changes here alter counts and labels
     * without adding or removing visible rows.
     */
    private ArrayList<ProcessItem> processes;

    /**
     * These three are resolved on the first filterProcess call and then cached. A value that
     * resolves to null is looked up again on every call.
     */
    private String homePackage;

    private String selfPackage;

    private String inputMethodPackage;

    /**
     * Sum of memory bytes for rows checked by default or toggled through updateMemoryTotal.
     * removeProcess and clear reset it to 0.
     */
    private long totalMemory;

    private boolean deepMode;

    private RunningProcessManager scanner;

    Context context;

    private WhiteListDatabase whiteListDb;

    public RunningProcessAdapter(Context context) {
        super(context, R.layout.sysclear_system_list_item_1);

        this.appManager = new AppManagerProxy(getContext());
        this.activityManager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        this.processes = new ArrayList<ProcessItem>();
        this.homePackage = null;
        this.selfPackage = null;
        this.inputMethodPackage = null;
        this.totalMemory = 0L;
        this.deepMode = false;

        this.scanner = new RunningProcessManager();
        whiteListDb = new WhiteListDatabase(context, new XmlDatabaseDefinition(context));

        this.context = context;
    }

    @Override
    public void refresh() {

    }

    /**
     * Also drops the whitelist database's cache, so the next lookups read fresh whitelist state.
     */
    public final void clearAll() {
        clear();
        if (whiteListDb != null) {
            whiteListDb.clearCache();
        }
    }

    /**
     * Every add goes through filterProcess, so an item may be dropped or merged into an existing
     * row instead of appended.
     */
    @Override
    public void add(Object object) {
        ProcessItem item = (ProcessItem) object;
        filterProcess(item);
    }

    /**
     * Removing a row also kills its packages, through removeProcess.
     */
    @Override
    public void remove(Object object) {
        removeProcess((ProcessItem) object);
    }

    protected abstract void bindView(View view, ProcessItem info);

    /**
     * Rows are bound whether or not a recycled view was supplied. Only a missing view is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.sysclear_system_list_item_1, parent, false);
            bindView(convertView, (ProcessItem) getItem(position));
        } else {
            bindView(convertView, (ProcessItem) getItem(position));
        }

        return convertView;
    }

    /**
     * The whitelist is keyed by package name in the RunningProcess column, so every process of a
     * whitelisted package counts as whitelisted.
     */
    final boolean isWhiteListed(ProcessItem runningProcess) {
        String packageName = runningProcess.getInfo().getPackageName();
        return whiteListDb.isEnabled(packageName,
                WhiteListTable.WhiteListColumn.RunningProcess);
    }

    public final void addToWhiteList(ProcessItem runningProcess) {
        String packageName = runningProcess.getInfo().getPackageName();
        whiteListDb.enable(packageName,
                WhiteListTable.WhiteListColumn.RunningProcess);
        // The row stays visible in the adapter. Only the tracking list drops it, so checked counts
        // and labels skip it.
        processes.remove(runningProcess);
    }

    public final void removeFromWhiteList(ProcessItem runningProcess) {
        String packageName = runningProcess.getInfo().getPackageName();
        whiteListDb.disable(packageName, WhiteListTable.WhiteListColumn.RunningProcess);
        // The contains check keeps the tracking list free of duplicates when an item is
        // whitelisted and un-whitelisted repeatedly.
        if (!processes.contains(runningProcess))
            processes.add(runningProcess);
    }

    public final void filterProcess(ProcessItem runningProcess) {
        RunningProcessInfo info = runningProcess.getInfo();

        boolean isFilterd;
        int[] pids;
        MemoryInfo[] memInfo;

        // 保护桌面服务不被扫描
        if (homePackage == null) {
            // The first activity that resolves the HOME intent is taken as the launcher. No match
            // leaves homePackage null, so the query runs again on the next call.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> apps = getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            homePackage = apps == null || apps.size() == 0 ? null : apps.get(0).activityInfo.packageName;
        }
        // Both lists are fetched on every call and matched against the process name, not the
        // package.
        List twoTypeServices = DisabledServiceManager.getInstance(context).getTwoTypePackages();
        List threeTypeServices = DisabledServiceManager.getInstance(context).getThreeTypePackages();

        // 保护自己
        if (selfPackage == null) {
            selfPackage = getContext().getPackageName();
        }

        if (inputMethodPackage == null) {
            // The setting's value takes the form package/component, so the text before the slash
            // is the package. The result is compared with the process name, so a process named
            // "pkg:remote" is not matched.
            String iptKey = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if ((iptKey != null) && (!("").equals(iptKey))) {
                int slash = iptKey.indexOf("/");
                inputMethodPackage = iptKey.substring(0, slash);
            }
            inputMethodPackage = inputMethodPackage;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File debugFile = new File(path + "/debugMemory.txt");
        // When debugMemory.txt exists on external storage, every process except this app is kept.
        if (debugFile.exists() == true) {
            isFilterd = !info.containsPackage(selfPackage);
        } else {
            // 桌面程序不能被扫描.
            isFilterd = homePackage != null && info.containsPackage(homePackage);
            isFilterd = !isFilterd &&
                    !info.containsPackage(selfPackage)
                    && !twoTypeServices.contains(info.getProcessName())
                    && !threeTypeServices.contains(info.getProcessName())
                    && !info.getProcessName().equalsIgnoreCase(inputMethodPackage);
        }
        if (isFilterd) {
            // Memory info is requested for a single pid, so the returned array has one element.
            pids = new int[] {
                    runningProcess.getPid()
            };
            memInfo = activityManager.getProcessMemoryInfo(pids);
            runningProcess.setMemoryInfo(memInfo[0]);

            // Memory is added to the total before merging, so a process merged into an existing
            // row still counts toward getTotalMemory.
            if (!isWhiteListed(runningProcess)) {
                updateMemoryTotal(true, runningProcess.getInfo().getMemoryBytes());// 默认是选中
                runningProcess.setChecked(true);
            } else {
                runningProcess.setChecked(false);
            }

            // Only a process whose package matches no tracked row becomes a new row, in both the
            // tracking list and the adapter.
            if (!mergeSamePackage(runningProcess)) {

                processes.add(runningProcess);
                super.add(runningProcess);
            }
        }

    }

    /**
     * Compares package names without regard to case against every tracked row. Each match gets
     * markSizeSet and setSize with its current size and the new process's memory bytes, and true
     * is returned if any row matched.
     */
    private boolean mergeSamePackage(ProcessItem runningProcess) {
        boolean isSamePackageName = false;
        String packageName = runningProcess.getInfo().getPackageName();
        long memorySize = runningProcess.getInfo().getMemoryBytes();
        Log.d(tag, "isSamePackageName ,packageName : " + packageName + " , memorySize : "
                + memorySize);
        for (int i = 0; i < processes.size(); i++) {
            ProcessItem processItem = processes.get(i);
            String pkgName = processItem.getInfo().getPackageName();
            long pkgSize = processItem.getSize();
            if (packageName.equalsIgnoreCase(pkgName)) {
                Log.d(tag, "isSamePackageName ,true , pkgName : " + pkgName + " , pkgSize : "
                        + pkgSize);
                isSamePackageName = true;
                processItem.markSizeSet();
                processItem.setSize(pkgSize, memorySize);
            }
        }
        return isSamePackageName;
    }

    // 点击运行中应用，提供必要信息，在新的activity中显示
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast means this adapter must be built with an Activity context.
        ProcessItem processInfo = (ProcessItem) getItem(position);
        Intent intent = new Intent(context, ApplicationIntentActivity.class);
        intent.putExtra("pkgname", processInfo.getPackageName());
        intent.putExtra("displayClearProcessBtn", true);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ProcessItem processInfo = (ProcessItem) getItem(position);
        Intent intent = new Intent(context, ApplicationIntentActivity.class);
        intent.putExtra("pkgname", processInfo.getPackageName());
        intent.putExtra("displayClearProcessBtn", true);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
        return true;
    }

    /**
     * Only a tracked row kills its packages. A tracked row that has no package names leaves the
     * tracking list but stays in the adapter, because the method returns before super.remove.
     */
    public final void removeProcess(ProcessItem object) {
        if (processes.contains(object)) {
            // The whole total is reset, not just this row's share, so later checks rebuild it from
            // 0.
            totalMemory = 0;
            processes.remove(object);
            String[] loadedPackages = object.getPackageNames();
            if (loadedPackages == null || loadedPackages.length == 0) {
                this.notifyDataSetChanged();
                return;
            }
            for (int i = 0; i < loadedPackages.length; i++) {
                appManager.killProcess(loadedPackages[i]);
            }
        }
        super.remove(object);
        this.notifyDataSetChanged();
    }

    @Override
    public void clear() {
        totalMemory = 0L;
        processes.clear();
        super.clear();
    }

    /**
     * The array is sized from getCheckedCount, which counts every row in deep mode, and the loop
     * admits every row in deep mode too, so both agree. If getLabel throws, the remaining entries
     * stay null.
     */
    public final String[] getSelectedLabels() {
        int length = getCheckedCount();
        String[] labels = length == 0 ? null : new String[length];

        if (labels != null) {
            try {
                int i = 0;
                for (ProcessItem info : processes) {
                    if (info.isChecked() || isDeepMode()) {
                        labels[i++] = info.getLabel(getContext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return labels;
    }

    /**
     * Returns null, not an empty list, when nothing is checked.
     */
    public final List<ProcessItem> getCheckedProcesses() {
        List<ProcessItem> list = null;

        if (processes != null) {
            for (ProcessItem info : processes) {
                if (info.isChecked()) {
                    if (list == null) {
                        list = new ArrayList<ProcessItem>();
                    }
                    list.add(info);
                }
            }
        }

        return list;
    }

    public final void clearProcesses() {
        if (processes != null) {
            processes.clear();
        }
    }

    public final int getCheckedCount() {
        int result = 0;
        if (isDeepMode()) {
            result = processes.size();
        } else {
            for (ProcessItem info : processes) {
                if (info.isChecked()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * The total is not bounded here. getTotalMemory reports a negative total as 0.
     */
    public final void updateMemoryTotal(boolean isChecked, long useMemorySize) {
        if (isChecked) {
            this.totalMemory += useMemorySize;
        } else {
            this.totalMemory -= useMemorySize;
        }
    }

    public final long getTotalMemory() {
        return totalMemory > 0 ? totalMemory : 0;
    }

    /**
     * Reads the preference on every call, so a change takes effect on the next count or label
     * request.
     */
    public final boolean isDeepMode() {
        SharedPreferences preferences = getContext()
                .getSharedPreferences("opti.private", Context.MODE_PRIVATE);
        return preferences.getBoolean("runningprocess_indeepmode", false);
    }

    /**
     * Clears the rows, the tracking list and the total first, so each scan starts empty and does
     * not duplicate rows.
     */
    public final void startScan() {
        Log.d(tag, "startScan timestamp=" + System.currentTimeMillis());
        clear();
        scanner.loadProcesses(new QueryCallback<SparseArray<RunningProcessInfo>>() {
            @Override
            public final void onResult(SparseArray<RunningProcessInfo> processes) {
                RunningProcessInfo process;

                Log.d(tag, "onQuryFinished timestamp=" + System.currentTimeMillis());

                for (int i = 0, size = processes.size(); i < size; i++) {
                    process = processes.valueAt(i);
                    filterProcess(new ProcessItem(process));
                }
                // Here processes is the callback's SparseArray, which shadows the field, so
                // clearing it leaves the tracking list intact.
                processes.clear();

                Log.e(tag, "sort begin=" + System.currentTimeMillis());
                // 非白名单放到最前，各组内按size从大到小排序
                sort(new Comparator<ProcessItem>() {
                    @Override
                    public final int compare(ProcessItem item1, ProcessItem item2) {
                        // Equal sizes compare as 0, so the order holds whichever item comes first.
                        int bySize = item1.getSize() < item2.getSize() ? 1
                                : item1.getSize() > item2.getSize() ? -1 : 0;
                        // Whitelisted rows go after all other rows, and within each group larger
                        // sizes come first. For example, with sizes 10 and 20 and neither
                        // whitelisted, bySize is 1, so the 20 row sorts ahead.
                        if (isWhiteListed(item1)) {
                            return isWhiteListed(item2) ? bySize : 1;
                        } else {
                            return isWhiteListed(item2) ? -1 : bySize;
                        }
                    }
                });
                Log.e(tag, "sort end=" + System.currentTimeMillis());
                // Runs after filtering and sorting, so subclasses see the final order.
                refresh();

                Log.d(tag, "endScan timestamp=" + System.currentTimeMillis());
            }
        });
    }
}

/*
 * An abstract list adapter that keeps one row per installed package with its cache size. Rows come
 * from a PackageSizeCalculator scan and are emptied by system cache cleaning. Scan items and
 * per-package clear results arrive through scanCallback and are posted to messageHandler, which
 * adds rows or removes the row of a cleared package. clearAll asks the package manager to free
 * storage, and a PackageRemovalObserver counts completions until onCacheChanged is posted.
 * pendingPackage, scanning, selectedCount and sumSize are the state these paths share.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import galdevio.android.filesystem.StorageVolumes;

/**
 * 保存应用程序缓存文件Adapter类
 */
public abstract class CacheCleanAdapter extends ArrayAdapter<CacheInfoItem> implements ClearableAdapter {

    // 默认主题适配器
    private LayoutInflater inflater;

    // 扫描缓存文件工具
    private PackageSizeCalculator cacheScanner;

    // 该类用于系统清理
    private PackageCleaner packageHelper;

    // 是否正在扫描
    private boolean scanning = false;

    // 主框架加载的缓存文件总和
    private String totalSizeText;
    // 被选择的缓存文件数量
    private int selectedCount;
    // 缓存大小
    private long sumSize = -1L;

    // 记录当前正在清理的包名
    private String pendingPackage = null;
    // 用于记录系统清理缓存的情况
    PackageRemovalObserver removalObserver = null;

    // 用于回调
    private Handler messageHandler = new Handler() {
        // Runs on the thread whose looper created this Handler; what 1 carries a PackageCacheInfo
        // from a scan, and what 0 carries a package name whose cache was cleared.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 扫描到程序缓存
                    PackageSizeCalculator.PackageCacheInfo pkgCacheInfo = (PackageSizeCalculator.PackageCacheInfo) msg.obj;
                    Log.i("weimin", "handleMessage in ScanableclearCacheAdapter AppNeedRefresh = " + pendingPackage
                            + " pkgCacheInfo.packageName: " + pkgCacheInfo.packageName + " pkgCacheInfo.cacheSize: "
                            + pkgCacheInfo.cacheSize);
                    // A result for pendingPackage is treated as a rescan of a package already
                    // listed: its row is dropped if the cache is now 0 and left as it is
                    // otherwise. Any other package's result is appended as a new row, and a null
                    // pendingPackage never matches because equals is called on the incoming name.
                    if (pkgCacheInfo.packageName.equals(pendingPackage)) {
                        final int size = getCount();
                        Log.i("weimin", "handleMessage in ScanableclearCacheAdapter msg.what = " + msg.what
                                + " pkgCacheInfo.packageName : " + pkgCacheInfo.packageName
                                + "pkgCacheInfo.cacheSize " + pkgCacheInfo.cacheSize);
                        if (pkgCacheInfo.cacheSize == 0) {
                            for (int i = 0; i < size; i++) {
                                CacheInfoItem item = getItem(i);
                                if (item.getPackageName().equals(pkgCacheInfo.packageName)) {
                                    Log.i("weimin",
                                            "handleMessage in ScanableclearCacheAdapter pkgCacheInfo.packageName removed----------"
                                                    + pkgCacheInfo.packageName);
                                    remove(item);
                                    break;
                                }
                            }
                        }
                        // Once pendingPackage is reset, a later result for the same package is
                        // added as a new row again.
                        pendingPackage = null;
                    } else {
                        add(new CacheInfoItem((PackageSizeCalculator.PackageCacheInfo) msg.obj));
                    }
                    break;
                case 0: // 程序缓存已清理
                    String packageName = (String) msg.obj;
                    int count = getCount();
                    // Every row with the package name is removed, and count is re-read after each
                    // removal so the bound follows the shrinking list.
                    for (int i = 0; i < count; i++) {
                        CacheInfoItem item = getItem(i);
                        if (item.getPackageName().equals(packageName)) {
                            Logger.logInfo("--weimin ScanableCache--", "handleMessage in MSG_CLEAR_CACHE_PROGRESS_UPDATED removed----------"
                                    + packageName);
                            remove(item);
                            count = getCount();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by loadCaches, scanPackage and PackageRemovalObserver; onItem and onPackageResult
     * only post messages, so the adapter's list is changed on the handler's thread.
     */
    private PackageSizeCalculator.CacheSizeListener scanCallback = new PackageSizeCalculator.CacheSizeListener() {
        @Override
        public void onItem(PackageSizeCalculator.PackageCacheInfo packageCacheInfo) {
            messageHandler.obtainMessage(1, packageCacheInfo)
                    .sendToTarget();
        }

        @Override
        public void onFinished() {
            // Resetting scanning here lets the next loadCaches start a fresh full scan.
            onScanReset();
        }

        @Override
        public void onPackageResult(String pkgName, boolean succeeded) {
            if (succeeded) {
                // The result can come on a binder thread, so its rows are removed through the
                // handler, on the handler's thread.
                messageHandler.obtainMessage(0, pkgName).sendToTarget();
                Logger.logInfo("--weimin ScanableCache--", "on onClearCacheProgressUpdated, pkgName = " + pkgName);
            }
        }
    };

    /**
     * 创建CacheCleanAdapter实例
     *
     * @param context 上下文环境
     * @param textViewResourceId 资源ID
     */
    public CacheCleanAdapter(Context context, int textViewResourceId) {
        // Rows are inflated in getView, so the resource id only reaches ArrayAdapter.
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
        cacheScanner = new PackageSizeCalculator(context);
        packageHelper = new PackageCleaner(context);
    }

    /**
     * Marks the package whose next scan result handleMessage treats as a rescan rather than a new
     * row.
     */
    public void setPendingPackage(String packageName) {
        pendingPackage = packageName;
    }

    public String getPendingPackage() {
        return pendingPackage;
    }

    /**
     * @return 已清理的缓存总大小字符串
     */
    public String getTotalSizeText() {
        return totalSizeText;
    }

    /**
     * @return 返回应用程序缓存文件总数
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * @return 设备是否支持系统清理
     */
    public boolean isSystemSupported() {
        return packageHelper.isSupported();
    }

    @Override
    public void onScanReset() {
        scanning = false;
    }

    /**
     * 枚举所有已安装程序的缓存大小
     */
    public void loadCaches() {
        // While a scan runs, a second call only refreshes the list, so calculateAll is not started
        // again until onFinished clears the flag.
        if (scanning) {
            notifyDataSetChanged();
        } else {
            cacheScanner.calculateAll(scanCallback);
            scanning = true;
        }
    }

    /**
     * 扫描指定已安装程序的缓存大小
     *
     * @param packageName 包名
     */
    public void scanPackage(String packageName) {
        // A single-package scan starts even during a full scan, and setting scanning keeps
        // loadCaches from launching a full scan until onFinished.
        cacheScanner.calculateFor(scanCallback, packageName);
        scanning = true;
    }

    /**
     * 清理掉指定已安装程序的缓存
     *
     * @param packagename 包名
     */
    public void clearPackage(Context ctx, String packagename) {
        // A fresh PackageCleaner is used, and removalObserver is passed as it stands, which is
        // null until clearAll has run once. A failed clearCache is only printed. Without support,
        // the app's details page in Settings opens instead; FLAG_ACTIVITY_NEW_TASK lets ctx be a
        // non-activity context.
        PackageCleaner packageManager = new PackageCleaner(getContext());
        if (packageManager.isSupported()) {
            try {
                // 对接口调用
                packageManager.clearCache(packagename, removalObserver);
            } catch (OptimizerException e) {
                e.printStackTrace();
            }
        } else {
            // 不支持时跳转到系统设置清理
            Uri uri = Uri.parse("package:" + packagename);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * 清理选中程序的缓存
     */
    public void clearSelected() {
        // The first pass counts checked rows, so the observer expects that many completions before
        // it fires. The second pass then clears and removes those rows.
        int i;
        int size = getCount();
        sumSize = 0;
        selectedCount = 0;
        for (i = 0; i < size; i++) {
            final CacheInfoItem item = getItem(i);
            if (item.isChecked()) {
                selectedCount++;
            }
        }
        if (removalObserver != null) {
            removalObserver.setPendingCount(selectedCount);
        }
        for (i = 0; i < size; i++) {
            final CacheInfoItem item = getItem(i);
            if (item.isChecked()) {
                sumSize += getItem(i).getCacheSize();
                clearPackage(getContext(), getItem(i).getPackageName());
                remove(getItem(i));
                // 保证列表实时更新
                this.notifyDataSetChanged();
                // After a removal the next row shifts into index i, so i and size both step back
                // to visit it. Example: rows A (checked) and B; A is removed at i=0, i returns to
                // 0 with size 1, and B is checked next.
                i--;
                size--;
            }
        }
        // 显示已清理的总大小
        totalSizeText = Formatter.formatFileSize(getContext(), sumSize);
        // totalSizeText now holds the formatted sumSize of the rows cleared above.
        Logger.logInfo("--weimin ScanableCache--", "on clearSelectedTrash, mCleanCacheFilenum = " + selectedCount
                + " mCacheSumSize= " + sumSize);
    }

    /**
     * 立即清理
     * <p>
     * 遍历List显示的所有缓存文件,依次清理
     * </p>
     */
    public void clearAll(Context ctx) {
        // 获取总数内容
        selectedCount = getCount();
        // Sums every row into sumSize and formats it before the rows are cleared below.
        totalSizeText = computeTotalSize(false);
        // A new observer starts out expecting one completion, and an existing one is reset to one,
        // matching the single callback registered below.
        if (removalObserver == null) {
            removalObserver = new PackageRemovalObserver();
        } else {
            // 已经处于稳定状态，更新状态就可以了
            removalObserver.setPendingCount(1);
        }
        // The requested amount is the data volume's total size.
        long FlashSize = StorageVolumes.getDataStorage().getStats().getTotal();
        ctx.getPackageManager().freeStorageAndNotify(FlashSize, new IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                // removalObserver forwards the result through scanCallback and counts it toward
                // onCacheChanged.
                removalObserver.onPackageRemoved(packageName, succeeded);
            }

        });
        // Rows are cleared at once, without waiting for the completion callback.
        clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is picked by system-clean support when a view is first inflated; a recycled
        // view keeps the layout it was built with.
        if (convertView == null) {
            if (packageHelper.isSupported()) {
                convertView = inflater.inflate(R.layout.sysclear_system_list_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.sysclear_cache_list_item, parent, false);
            }
        }
        bindItemView(convertView, getItem(position));
        return convertView;
    }

    /**
     * 绑定View上的对象域
     *
     * @param view 显示的View
     * @param info 数据信息
     */
    protected abstract void bindItemView(View view, CacheInfoItem info);

    /**
     * 内部的观察类
     * <p>
     * 用于提示系统清理机制的工作时刻
     * </p>
     */
    private final class PackageRemovalObserver extends ObserverSupport.PackageDataObserverStub {
        /**
         * The number of onPackageRemoved calls still awaited before onCacheChanged is posted.
         */
        private int pendingCount = 0;

        /**
         * onPackageRemoved can arrive on a binder thread, so onCacheChanged is posted here and
         * runs on the thread that created the observer.
         */
        private Handler completionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onCacheChanged();
            }
        };

        public PackageRemovalObserver() {
            pendingCount = 1;
        }

        public void setPendingCount(int countToObserve) {
            pendingCount = countToObserve;
        }

        @Override
        public void onPackageRemoved(String packageName, boolean succeeded) throws RemoteException {
            Logger.logDebug("--weimin ScanableCache--", "onRemoveCompleted onClearFinished  " + packageName
                    + " succeeded = " + succeeded + " mObservedCount =  " + pendingCount);
            scanCallback.onPackageResult(packageName, succeeded);
            // Example: clearSelected with three checked rows sets the count to 3; the third
            // callback brings it to 0, resets sumSize to -1 and posts onCacheChanged.
            pendingCount--;
            if (pendingCount <= 0) {
                sumSize = -1L;
                completionHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * 返回程序缓存文件数量
     *
     * @param onlySelected 是否计算选中的总数
     * @return 数量
     */
    public int countSelected(boolean onlySelected) {
        // With onlySelected false this is the row count; otherwise the checked rows are counted.
        int AllCnt = getCount();
        if (!onlySelected) {
            return AllCnt;
        }

        int selectCnt = 0;
        for (int i = 0; i < AllCnt; i++) {
            CacheInfoItem item = getItem(i);
            if (item.isChecked()) {
                selectCnt++;
            }
        }
        return selectCnt;

    }

    /**
     * 返回程序缓存文件总数
     *
     * @return 数量
     */
    public int getTotalCount() {
        return getCount();
    }

    /**
     * 获取总大小字符串
     *
     * @param onlySelected 是否计算选中部分
     * @return 大小
     */
    public String computeTotalSize(boolean onlySelected) {
        // Overwrites the sumSize field as a side effect. Example: rows of 1000 and 2000 bytes with
        // only the first checked give 1000 when onlySelected is true and 3000 otherwise, formatted
        // by Formatter.formatFileSize.
        Context context = getContext();
        // 计算sumSize
        sumSize = 0;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (onlySelected) {
                final CacheInfoItem item = getItem(i);
                if (item.isChecked()) {
                    sumSize += getItem(i).getCacheSize();
                }
            } else {
                sumSize += getItem(i).getCacheSize();
            }
        }
        return Formatter.formatFileSize(context, sumSize);
    }

    /**
     * 当缓存文件变化时刻
     */
    public abstract void onCacheChanged();
}

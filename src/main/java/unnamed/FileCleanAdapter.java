/*
 * An abstract list adapter of RemnantItem rows, each a group of leftover paths on external
 * storage. startScan runs FileScanTask over the primary external root, and over a separate
 * removable root when one exists. Files found are passed to onRemanentFileFound as they appear,
 * and the RemnantScanner's collected results become rows when the scan ends. startCleanup deletes
 * the paths of checked rows on a worker thread and records their count and size text. clearItems
 * then drops those rows on the UI thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import java.io.File;
import java.util.Iterator;

import galdevio.android.filesystem.FileMatcher;
import galdevio.android.filesystem.JunkFileResult;
import galdevio.android.filesystem.JunkFileScanner;
import galdevio.android.filesystem.StorageVolumes;

/**
 * 应用程序残余文件
 */
public abstract class FileCleanAdapter extends ArrayAdapter<RemnantItem> implements ClearableAdapter {

    protected abstract void bindItemView(View view, RemnantItem info);

    protected abstract void onRemanentFileFound(File file);

    // 主框架加载的缓存文件总和
    private String cleanSizeText;
    // 被选择的缓存文件数量
    private int cleanFileCount;

    // 保存残留文件
    private RemnantScanner remanentStore = null;

    // Tab是否切换到显示过
    private boolean scanned = false;

    /**
     * 构造方法
     *
     * @param context 上下文环境
     */
    public FileCleanAdapter(Context context) {
        // ArrayAdapter receives the same layout that getView inflates itself.
        super(context, R.layout.sysclear_system_list_item);
        inflater = LayoutInflater.from(context);

        // 获取路径
        String rootpath = StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir().getAbsolutePath() + "/";
        // The removable root is passed as a second root only when it exists and its path does not
        // contain the primary root plus "/". Example: primary /storage/emulated/0 with removable
        // /storage/emulated/0/ext contains "/storage/emulated/0/", so only one root is scanned.
        if (StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir() != null
                && !StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir().getAbsolutePath().contains(rootpath)) {
            remanentStore = new RemnantScanner(context, StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir(),
                    StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
        } else {
            remanentStore = new RemnantScanner(context, StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir());
        }
        // Built once here; startScan runs it at most once, guarded by scanned.
        scanTask = new FileScanTask(remanentStore);
    }

    /**
     * 已选中要清理的文件数量
     *
     * @return 数量
     */
    public synchronized int getSelectedCount() {
        // Recounts checked rows on every call; it is synchronized on the adapter like
        // getSelectedSizeText.
        int cnt = getCount();
        int filecount = 0;
        for (int i = 0; i < cnt; i++) {
            RemnantItem item = getItem(i);
            if (item.isChecked()) {
                filecount++;
            }
        }
        return filecount;
    }

    /**
     * Adds computeSize of each checked row and formats the total, e.g. 1024 bytes becomes a "1.00
     * KB"-style string.
     */
    public synchronized String getSelectedSizeText() {
        int cnt = getCount();
        long sumSize = 0;
        for (int i = 0; i < cnt; i++) {
            RemnantItem item = getItem(i);
            if (item.isChecked()) {
                /* 文件大小之和 */
                sumSize += item.computeSize();
            }
        }
        return Formatter.formatFileSize(getContext(), sumSize);
    }

    public String getCleanSizeText() {
        return cleanSizeText;
    }

    public int getCleanFileCount() {
        return cleanFileCount;
    }

    public boolean isScanned() {
        return scanned;
    }

    /**
     * Runs at most once per adapter because scanned is set after execute; with no scan task, only
     * onScanReset is called.
     */
    public void startScan() {
        if (!scanned) {
            if (scanTask != null) {
                File EXroot = StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir();
                File MVroot = StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir();
                // 支持外部SD卡,采用不同的扫描方式
                if (EXroot == null || MVroot == null || MVroot.getAbsolutePath().contains(EXroot.getAbsolutePath())) {
                    if (EXroot != null) {
                        remanentStore.setRootLength(EXroot.getAbsolutePath().length() + 1);
                        scanTask.execute(EXroot);
                    }
                } else {
                    // With two separate roots, one shared root length is set only when both paths
                    // have equal length; otherwise 0 is passed.
                    if (EXroot.getAbsolutePath().length() == MVroot.getAbsolutePath().length()) {
                        remanentStore.setRootLength(MVroot.getAbsolutePath().length() + 1);
                    } else {
                        remanentStore.setRootLength(0);
                        Logger.logDebug("weimin", "a good question for the root path");
                    }
                    scanTask.execute(StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir(),
                            StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
                }
                scanned = true;
            } else {
                onScanReset();
            }
        }
    }

    /**
     * Drops the rows that were checked, and so cleaned.
     */
    public void clearItems() {
        // Walking from the end means each removal shifts only rows already visited.
        for (int i = getCount() - 1; i >= 0; i--) {
            if (getItem(i).isChecked())
                remove(getItem(i));
        }
    }

    /**
     * Each call runs a new task: deletion happens in doInBackground and row removal in
     * onPostExecute.
     */
    public final void startCleanup() {
        CleanFilesTask cleantask = new CleanFilesTask();
        cleantask.execute();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type icon is hidden once, when the view is first inflated; recycled views keep it
        // hidden.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sysclear_system_list_item, parent, false);
            convertView.findViewById(R.id.img_sysclear_system_type).setVisibility(View.GONE);
        }
        bindItemView(convertView, getItem(position));
        return convertView;
    }

    private LayoutInflater inflater;

    private FileScanTask scanTask;

    /**
     * <p>
     * 辅助类
     * </p>
     */
    private final class FileScanTask extends JunkFileScanner {

        public FileScanTask(FileMatcher filter) {
            super(filter, 3);
        }

        @Override
        protected void onProgress(File... values) {
            // Each file is handed to the subclass as the scan reports it, before any rows exist.
            for (int i = 0; i < values.length; i++) {
                onRemanentFileFound(values[i]);
            }
        }

        @Override
        protected void onResult(JunkFileResult result) {
            // Rows are added only here, from remanentStore's collected results; those results are
            // then cleared so they are not added twice, and onScanReset is called.
            Log.i("Liubin", "mRemanentFileFilter.getResultRemanentItems(): " + remanentStore.getResults().size());
            Iterator<RemnantItem> iterator = remanentStore.getResults().iterator();
            while (iterator.hasNext()) {
                add(iterator.next());
            }
            remanentStore.clearResults();
            onScanReset();
            cleaned = true;
        }
    }

    private boolean cleaned = false;

    /**
     * 异步任务类，用于后台线程清理缓存
     * <p>
     * 在doInBackground中执行清理任务，在onPostExecute更新UI显示情况
     * </p>
     */
    private final class CleanFilesTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            return performClean();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread and drops the rows that were cleaned.
            clearItems();
        }

        /**
         * Reads the adapter's rows from the worker thread while they are still listed. Sizes are
         * measured before deletion, and the count is the sum of getPathCount over checked rows.
         * Example: checked rows with 3 and 2 paths give cleanFileCount 5. Plain files use
         * File.delete and directories use FileUtils.delete.
         */
        private synchronized Integer performClean() {
            long sumSize = 0;
            int filecount = 0;
            int cnt = 0;
            // An empty list returns 0 and leaves cleanSizeText and cleanFileCount unchanged.
            if (FileCleanAdapter.this.getCount() == 0) {
                return 0;
            }
            cnt = FileCleanAdapter.this.getCount();
            for (int i = 0; i < cnt; i++) {
                RemnantItem item = FileCleanAdapter.this.getItem(i);
                /*
                 * 清理文件
                 */
                if (item.isChecked()) {
                    sumSize += item.computeSize();
                    filecount += item.getPathCount();
                    Iterator<String> iterator = item.getPaths().iterator();
                    Log.i("Weimin", "ClearRemanent.getResultRemanentItems(): " + remanentStore.getResults().size());
                    while (iterator.hasNext()) {
                        File file = new File(iterator.next());
                        Log.i("weimin", "clearSelectedTrash: " + file.toString());
                        if (file.isFile()) {
                            file.delete();
                        } else if (file.isDirectory()) {
                            FileUtils.delete(file);
                        }
                    }
                }
            }
            // 清理的文件总大小情况
            cleanSizeText = Formatter.formatFileSize(FileCleanAdapter.this.getContext(), sumSize);
            // 清理的文件个数
            cleanFileCount = filecount;
            return Integer.valueOf(cleanFileCount);
        }
    }

}

/*
 * Shows five junk-file groups: temp, thumbnail, log, lost files and empty directories. A
 * JunkFileScanner fills them from external storage, and from removable storage when it sits
 * outside it. Scan progress is forwarded file by file to onFileScanned, and the result fills the
 * groups and checks those that have files. startClean deletes the files of checked groups on a
 * background task, records their count and formatted size, then deletes parent directories left
 * empty, climbing upward. startScan must run first, because the totals and clean code call getItem
 * for positions 0 to 4.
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
import java.util.LinkedList;
import java.util.List;

import galdevio.android.filesystem.JunkFile.JunkFileType;
import galdevio.android.filesystem.JunkFileResult;
import galdevio.android.filesystem.JunkFileScanner;
import galdevio.android.filesystem.JunkGroup;
import galdevio.android.filesystem.StorageVolumes.StorageType;

public abstract class SysClearAdapter extends ArrayAdapter<JunkGroup> implements ClearableAdapter {

    protected abstract void bindView(View view, JunkGroup info, int position);

    /**
     * Receives each file the scanner reports through onProgress.
     */
    protected abstract void onFileScanned(File file);

    public SysClearAdapter(final Context context) {
        super(context, R.layout.sysclear_system_list_item);

        scanTask = new ScanTask();
    }

    /**
     * Sums the file counts of all five groups, checked or not.
     */
    public final synchronized int getTotalCount() {
        int result = 0;
        for (int i = 0; i < 5; i++) {
            result = result + getItem(i).getCount();
        }
        return result;
    }

    /**
     * Unlike getTotalCount, only checked groups add to the size.
     */
    public final synchronized String getTotalSizeText() {
        long result = 0;
        for (int i = 0; i < 5; i++) {
            if (getItem(i).isChecked()) {
                result = result + getItem(i).getTotalSize();
            }
        }
        return Formatter.formatFileSize(this.getContext(), result);
    }

    /**
     * 清理完成后的清理的文件大小,单位
     */
    private String cleanSizeText = null;

    public final String getCleanSizeText() {
        return cleanSizeText;
    }

    private int cleanFileCount = 0;

    public final int getCleanFileCount() {
        return cleanFileCount;
    }

    private final class ScanTask extends JunkFileScanner {

        @Override
        protected final void onProgress(File... values) {
            for (int i = 0; i < values.length; i++) {
                onFileScanned(values[i]);
            }
        }

        @Override
        protected final void onResult(JunkFileResult result) {
            // Positions 0 to 4 fixed here are the order the other loops assume.
            scanResult = result;
            updateItem(0, JunkFileType.TEMP_FILE, result.getFiles(JunkFileType.TEMP_FILE));
            updateItem(1, JunkFileType.THUMB_FILE, result.getFiles(JunkFileType.THUMB_FILE));
            updateItem(2, JunkFileType.LOG_FILE, result.getFiles(JunkFileType.LOG_FILE));
            updateItem(3, JunkFileType.LOST_FILE, result.getFiles(JunkFileType.LOST_FILE));
            updateItem(4, JunkFileType.EMPTY_DIR, result.getFiles(JunkFileType.EMPTY_DIR));
            notifyDataSetChanged();
            refresh();
            // Clears scanning so a later startScan call is not ignored.
            if (scanTask != null && scanTask.isCancelled() == false) {
                scanTask.cancel(true);
                scanning = false;
            }
            cleaned = true;
        }

    }

    /**
     * Deletes in doInBackground, then empties the checked groups' lists in onPostExecute.
     */
    private final class CleanTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected final Integer doInBackground(Void[] params) {
            return cleanFiles();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            clearItems();
        }

        /*
         * 删除选中的文件
         */

        private synchronized Integer cleanFiles() {
            // The size text and count are assigned on every pass of the first loop, so after the
            // fifth pass they hold the totals for all checked groups.
            int cleanFileCnt = 0;
            long cleanSizeSum = 0L;
            LinkedList<File> emptyFolders = new LinkedList<File>();
            // 计算要清理的文件大小,并返回提示给用户
            for (int i = 0; i < 5; i++) {
                if (getItem(i).isChecked()) {
                    cleanSizeSum = cleanSizeSum + getItem(i).getTotalSize();
                    cleanFileCnt = cleanFileCnt + getItem(i).getCount();
                }
                cleanSizeText = Formatter.formatFileSize(getContext(), cleanSizeSum);
                cleanFileCount = cleanFileCnt;
            }

            // 开始清理
            for (int i = 0; i < 5; i++) {
                if (getItem(i).isChecked()) {
                    List<File> FileList = getItem(i).getFiles();
                    for (int j = 0; j < FileList.size(); j++) {
                        File file = FileList.get(j);
                        if (file == null) {
                            continue;
                        }

                        Log.i("cleaner", "clearSelectedTrash: " + file.getAbsolutePath() + " FileList.size()= "
                                + FileList.size());

                        // The parent is taken before deletion so it can be checked for emptiness
                        // afterward.
                        File tmpParent = file.getParentFile();

                        if (file.isFile()) {
                            file.delete();
                        } else {
                            FileUtils.delete(file);
                        }

                        // Directory paths containing "/LOST.DIR" or "lost" are never queued.
                        if (tmpParent != null && FileUtils.isEmptyDir(tmpParent)) {

                            // 排除/LOST.DIR
                            if (excludeLostDir(tmpParent)) {
                                Log.i("cleaner-scanable", "==========generate empty folder = "
                                        + tmpParent.getAbsolutePath() + " Length = " + tmpParent.length());
                                emptyFolders.add(tmpParent);
                            }
                        }
                    }
                }
            }

            removeEmptyFolders(emptyFolders);

            // Returns the number of files in the checked groups, not the number actually deleted.
            return cleanFileCount;
        }

        private boolean excludeLostDir(File tmpParent) {
            // Returns true when the path is allowed. The match is case-sensitive, so
            // "/sdcard/lost+found" is excluded but "/sdcard/Lost" is not.
            return !(tmpParent.getPath().contains("/LOST.DIR") || tmpParent.getPath().contains("lost"));
        }

        private void removeEmptyFolders(LinkedList<File> emptyFolders) {
            // remove empty folder
            for (int i = 0; i < emptyFolders.size(); i++) {
                File tmp = emptyFolders.getFirst();
                if (tmp != null && FileUtils.isEmptyDir(tmp)) {
                    File tmpParent = tmp.getParentFile();

                    Logger.logInfo("cleaner-scanable", "---------remove generated empty folder = "
                            + tmp.getAbsolutePath());

                    FileUtils.delete(tmp);
                    emptyFolders.removeFirst();
                    // Each delete removes the head, so stepping i back keeps the loop on the new
                    // head without skipping it.
                    i--;

                    if (tmpParent != null && FileUtils.isEmptyDir(tmpParent)) {
                        if (excludeLostDir(tmpParent)) {
                            // A parent left empty is appended, so deletion climbs upward: after
                            // removing /sd/a/b/c, /sd/a/b is queued if it is now empty.
                            emptyFolders.add(tmpParent);
                            Logger.logInfo("cleaner-scanable",
                                    "++++++++generate empty folder = " + tmpParent.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    private ScanTask scanTask;

    private JunkFileResult scanResult = null;

    private boolean scanning = false;

    public final void startScan() {
        if (!scanning) {
            // The five groups are created only once, so a repeated scan reuses them.
            if (getCount() == 0) {
                for (int i = 0; i < 5; i++) {
                    JunkGroup result = new JunkGroup();
                    add(result);
                }
            }
            scanning = true;
            // SD卡和可插拔卡可能在同一个路径下面，也可能单独存在，不在同一路径时两个都去扫描
            String rootpath = StorageType.EXTERNAL_STORAGE.getDir().getAbsolutePath() + "/";
            if (StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir() != null
                    && !StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir().getAbsolutePath()
                            .contains(rootpath)) {
                File[] dirs = new File[] {
                        StorageType.EXTERNAL_STORAGE.getDir(),
                        StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir()
                };
                scanTask.execute(dirs);
            } else {
                File[] dirs = new File[] {
                        StorageType.EXTERNAL_STORAGE.getDir(),
                };
                scanTask.execute(dirs);
            }

        }
    }

    /**
     * Runs on the UI thread after the clean, emptying only the groups that were checked when it
     * runs.
     */
    public void clearItems() {
        for (int i = 0; i < 5; i++) {
            if (getItem(i).isChecked()) {
                getItem(i).getFiles().clear();
            }
        }
    }

    private boolean cleaned = false;

    /**
     * Each call builds a new task, since an AsyncTask instance can execute only once.
     */
    public final void startClean() {
        CleanTask cleanFilesTask = new CleanTask();
        cleanFilesTask.execute();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.sysclear_system_list_item, parent, false);
        }

        bindView(convertView, getItem(position), position);

        return convertView;
    }

    private void updateItem(int position, JunkFileType type, List<File> files) {
        JunkGroup info = getItem(position);
        info.update(type, files);
        // A group is checked exactly when it has files, so empty groups add nothing to size totals
        // or deletion.
        info.setChecked(files.size() > 0);
    }
}

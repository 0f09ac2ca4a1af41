/*
 * Finds APK files under the given roots on an AsyncTask, using the native apkscan library for each
 * subfolder. doInBackground lists each root once and passes every subfolder that PathFilter does
 * not exclude to the native scanApkFiles, with the task as the ApkScanHandler. In mode 0 it also
 * reports .apk files lying directly in the root. Every reported path goes through
 * onUpdateProgress, and onProgressUpdate then hands a File to callback.onFileFound on the UI
 * thread. When the task ends, onPostExecute clears scanTask and calls onFinished, which lets scan
 * start a new task.
 */
package galdevio.android.filesystem;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import unnamed.EventLogger;
import unnamed.PathFilter;

/**
 * 用于在SDcard中递归扫描所有的apk文件。
 */
public class SDCardFileScanner {

    /**
     * Non-null while a scan runs. scan starts a task only when this is null, and onPostExecute
     * clears it.
     */
    private FileScanTask   scanTask;

    private ScanCallback   callback;

    /**
     * -1 from the private constructor and 0 from the public one. Only 0 turns on reporting of .apk
     * files found directly in a root.
     */
    private int            mode;

    public interface ScanCallback {

        public void onFinished();

        public void onFileFound(File file);

    };

    static
    {
        // Loads libapkscan.so when the class is first initialised. scanApkFiles needs this
        // library.
        System.loadLibrary("apkscan");
    }

    /**
     * Called on the background thread with the task as handler. The task's onUpdateProgress
     * publishes each path it is given.
     */
    public native void scanApkFiles(String root, ApkScanHandler handler);

    private class FileScanTask extends AsyncTask<File, String, Integer>
                              implements ApkScanHandler {

        /**
         * Lists only one level itself and never recurses, so depth matters only when it is 0.
         * Deeper levels are left to the native call.
         */
        private void scanDirectory(File dir, int depth) {

            if (depth == 0)
                return;

            File[] files = dir.listFiles();
            if (files == null)
                return;

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    String dirpath = files[i].getAbsolutePath();
                    if (!PathFilter.isExcluded(dirpath))
                    {
                        scanApkFiles(dirpath, this );
                    }
                } else {
                    // mode 0: report .apk files lying directly in the scanned directory
                    if (mode == 0) {
                        String fname = files[i].getName();
                        // The suffix test is case-sensitive apart from these two spellings, so a
                        // name such as "x.Apk" is not reported.
                        if (fname.endsWith(".apk") ||
                            fname.endsWith(".APK")) {
                            onUpdateProgress(files[i].getAbsolutePath());
                        }
                    }
                }
            }
        }

        /**
         * Called on the background thread, both from native code and from scanDirectory.
         * publishProgress carries the path to onProgressUpdate on the UI thread.
         */
        public void onUpdateProgress(String filepath) {
            Log.d("SDCardFileScanner", "onProgressUpdate file=" + filepath);
            publishProgress(filepath);
        }

        @Override
        protected Integer doInBackground(File... params) {

            EventLogger.log("SDCardFileScanner", "doInBackground begin=" + System.currentTimeMillis());
            for (File file : params) {
                if (file != null) {
                    EventLogger.log("SDCardFileScanner", "scan path="+file.getPath());
                    scanDirectory(file, maxDepth);
                    EventLogger.log("SDCardFileScanner", "scanJunkFiles end file=" + file);
                }
            }
            EventLogger.log("SDCardFileScanner", "doInBackground end=" + System.currentTimeMillis());
            return 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // stop and clean scan task & listener
           scanTask = null;
            // notify complete
            callback.onFinished();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            for (String file : values) {
                File result = new File(file);
                callback.onFileFound(result);
            }
        }
    }

    /**
     * Passed to scanDirectory, where only its zero check has any effect.
     */
    private int maxDepth;

    private SDCardFileScanner(ScanCallback callback) {
        super();
        scanTask = null;
        this.callback = callback;
        mode = -1;
        maxDepth = 100;
    }


    public SDCardFileScanner(ScanCallback callback, byte mask) {
        this(callback);
        mode = 0;
    }

    /**
     * Start scan sdcard for finding apks.
     */
    public final void scan(File... paths) {
        // Locks on the class, so the idle check and the start happen together across all
        // instances. Calling scan while a task runs, or with no callback, does nothing.
        synchronized (SDCardFileScanner.class) {
            // check if is idle
            if (scanTask == null && callback != null) {
                scanTask = new FileScanTask();
                scanTask.execute(paths);
            }
        }
    }

}

/*
 * Walks directory trees on an AsyncTask background thread and sorts junk into one JunkFileResult.
 * It picks out temp and log files by name, empty folders, LOST.DIR contents, log folders and
 * thumbnails folders. doInBackground runs countLevel on each non-null root with the configured
 * depth and stores the summed count in the result. onPostExecute then passes that result to
 * onResult on the UI thread. Some folders are reported through publishProgress and reach
 * subclasses through onProgress. countLevel recurses into ordinary subfolders unless isSkippedPath
 * rejects them, and hands log folders to scanJunkFiles, which has no depth limit.
 */
package galdevio.android.filesystem;

import android.os.AsyncTask;

import java.io.File;
import java.util.regex.Pattern;

import galdevio.android.filesystem.JunkFile.JunkFileType;
import unnamed.FileUtils;

/**
 * 垃圾文件扫描类，目的在于扫描所有垃圾文件
 */
public abstract class JunkFileScanner extends AsyncTask<File, File, JunkFileResult> {

    /**
     * The number of levels countLevel visits under each root. A negative value never reaches zero
     * when decremented, so the walk then has no limit.
     */
    private int depth;

    /**
     * Passed to every JunkFile the scanner creates. It is null with the default constructor.
     */
    private FileMatcher filter;

    private final String TAG = "--jdoe-JunkFileScanner--";

    /** tmp or temp, and log or Log, as a word of a file name: not next to another letter. */
    private static final Pattern TEMP_NAME = Pattern.compile("(?<![A-Za-z])(tmp|temp)(?![A-Za-z])");
    private static final Pattern LOG_NAME = Pattern.compile("(?<![A-Za-z])[Ll]og(?![A-Za-z])");

    public JunkFileScanner(FileMatcher fileMatcher, int depth) {

        super();

        this.filter = fileMatcher;
        this.depth  = depth;
    }


    /**
     * Defaults to no matcher and a depth of 100.
     */
    public JunkFileScanner() {
        this(null, 100);
    }

    @Override
    protected JunkFileResult doInBackground(File... params) {

        // One result gathers every root, so files from all params end up in the same lists.
        JunkFileResult dest = new JunkFileResult();
        Integer file_count = 0;

        for (int i = 0; i < params.length; i++) {
            File dir = params[i];
            if (dir != null)
            {
            	// Null entries in params are skipped, so they add nothing.
            	file_count += countLevel(dir, dest, this.depth);
            }
        }

        dest.setCount(file_count);
        return dest;
    }

    @Override
    protected void onPostExecute(JunkFileResult result) {
        // Runs on the UI thread after doInBackground. AsyncTask calls onCancelled instead of this
        // method when the task was cancelled, so onResult is not reached in that case.
        onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Each publishProgress call in countLevel arrives here on the UI thread as a one-element
        // array.
        onProgress(values);
    }


    /**
     * Adds every entry below dir, files and folders alike, recursing with no depth limit, and
     * returns how many entries addFile stored. Only the first level uses stype; every deeper call
     * passes LOG_FILE. A folder whose listFiles returns null adds nothing.
     */
    private int scanJunkFiles(File dir, JunkFileResult obtainResult, JunkFileType stype) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < files.length; i++) {
            count += obtainResult.addFile(files[i], this.filter, stype);
            if (files[i].isDirectory()) {
            	count += scanJunkFiles(files[i], obtainResult, JunkFileType.LOG_FILE);
            }
        }

        return count;
    }

    /**
     * Plain case-sensitive substring tests over the whole absolute path, so any ancestor folder
     * can match. For example, /storage/emulated/0/Android/x is skipped through "Android", and
     * /sdcard/database is skipped because it contains "/data".
     */
    private static boolean isSkippedPath(String path) {
        if (path.contains("/Music")     ||
            path.contains("/Video")     ||
            path.contains("/Photo")     ||
            path.contains("/Camera")    ||
            path.contains("/Picture")   ||
            path.contains("/Download")  ||
            path.contains("/Document")  ||
            path.contains(".pFolder")   ||
            path.contains("/Image")     ||
            path.contains("/image")     ||
            path.contains("/Icon")      ||
            path.contains("/icon")      ||
            path.contains("/Cache")     ||
            path.contains("/cache")     ||
            path.contains("/pic")       ||
            path.contains("/img")       ||
            path.contains("/data"))    {
            return true;
        }

        if (path.contains("resource")   ||
            path.contains("record")     ||
            path.contains("secure"))   {
            return true;
        }

        if (path.contains("android"))    {
            return true;
        }

        if (path.contains("Android"))    {
            return true;
        }

        return false;
    }

    /**
     * Recursively collects junk files under rootDir, descending at most depth levels.
     */
    private int countLevel(File rootDir, JunkFileResult obtainResult, int depth) {

        // Example: with depth 2 the root's entries are examined, then countLevel runs on its
        // subfolders with 1. Those calls examine their own entries and pass 0 to their children,
        // which return 0 at once.
        if ( depth == 0)
        {
            return 0;
        }
        depth -= 1;
        int count = 0;
        File[] files = null;
        
        // This JunkFile, built without a type, decides whether rootDir itself is remanent. If it
        // is, none of rootDir's files are collected, rootDir itself is not added, and only its
        // subfolders are walked.
        JunkFile rem_file = new JunkFile(rootDir, this.filter);
        boolean is_remanent = rem_file.getType().equals(JunkFileType.REMANENT_FILE);
        if ( is_remanent ) {

        	files = rootDir.listFiles();
        	if (files == null) {
        		return 0;
        	}

        	// Among this method's calls, only this one reports the root folder itself, and only
        	// for a remanent root.
        	publishProgress(new File[]{rootDir});
        	for (int i = 0; i < files.length; i++)
        	{
        		if (files[i].isDirectory()) {
        			String dirpath = files[i].getAbsolutePath();
        			// In this branch, subfolders with DCIM anywhere in their path are skipped as
        			// well as those isSkippedPath rejects.
        			if (!this.isSkippedPath(dirpath) &&
	                    !dirpath.contains("DCIM")) {
        				count += countLevel(files[i], obtainResult, depth);
	                }
	            }
            }

        } else {
            files = rootDir.listFiles();
            if (files == null) {
        		return 0;
        	}

        	String dirpath  = null;
        	for (int i = 0; i < files.length; i++)
            {
            	// The tmp/temp test runs first, so "temp.log" counts as TEMP_FILE. Files matching
            	// neither test are ignored. tmp, temp and log count only as words of the name, so
            	// "template.doc" and "catalog.pdf" are not junk.
            	if (files[i].isFile()){
            		String fpath = files[i].getName();
                    if (TEMP_NAME.matcher(fpath).find())
                	{
                		count += obtainResult.addFile(files[i], this.filter, JunkFileType.TEMP_FILE);
                	} else if (fpath.endsWith(".log") ||
                               LOG_NAME.matcher(fpath).find() ||
                               fpath.contains("/log")) {
                    	count += obtainResult.addFile(files[i], this.filter, JunkFileType.LOG_FILE);
                    }
            	} else if (FileUtils.isEmptyDir(files[i]) &&
                		!files[i].getAbsolutePath().contains("secure") &&
                		!files[i].getAbsolutePath().contains("LOST.DIR")&&
                		!files[i].getAbsolutePath().contains("lost")) {

                	// A folder that FileUtils.isEmptyDir reports empty, and whose path contains
                	// none of secure, LOST.DIR or lost, is stored as EMPTY_DIR and not descended
                	// into.
                	publishProgress(new File[]{files[i]});
                	count += obtainResult.addFile(files[i], this.filter, JunkFileType.EMPTY_DIR);
                } else {

                	// Every other folder, including empty ones excluded above, is sorted by path
                	// in this order: LOST.DIR, then a log folder name, then thumbnails, otherwise
                	// a recursive walk.
                	dirpath = files[i].getAbsolutePath();
                	if (dirpath.contains("LOST.DIR"))
                	{
	                    // The folder and its direct entries are all LOST_FILE. Folders nested
	                    // inside are not walked further here.
	                    count += obtainResult.addFile(files[i], this.filter, JunkFileType.LOST_FILE);
	                    File[] lostFiles = files[i].listFiles();
	                    if (lostFiles != null)
	                    {
	                        publishProgress(new File[]{files[i]});
	                        for (int j = 0; j < lostFiles.length; j++) {
	                            count += obtainResult.addFile(lostFiles[j], this.filter, JunkFileType.LOST_FILE);
	                        }
	                    }
                	} else if (dirpath.endsWith("/Log") ||
                               dirpath.endsWith("/Logs") ||
                               dirpath.endsWith("/log") ||
                               dirpath.endsWith("/logs")) {

                        // A directory named log or logs is counted, plus everything beneath it, at
                        // any depth.
                        count += obtainResult.addFile(files[i], this.filter, JunkFileType.LOG_FILE);
                    	count += scanJunkFiles(files[i], obtainResult, JunkFileType.LOG_FILE);
                    }
	                else if (dirpath.contains("thumbnails")) {
	                    // Matches thumbnails anywhere in the path, so /sdcard/DCIM/.thumbnails
	                    // counts. The folder and its direct entries are THUMB_FILE, one level
	                    // only.
	                    count += obtainResult.addFile(files[i], this.filter, JunkFileType.THUMB_FILE);
	                    File[] thumbFiles = files[i].listFiles();
	                    if (thumbFiles != null)
	                    {
	                        publishProgress(new File[]{files[i]});
	                        for (int j = 0; j < thumbFiles.length; j++) {
	                            count += obtainResult.addFile(thumbFiles[j], this.filter, JunkFileType.THUMB_FILE);
	                        }
	                    }
                	} else if (!isSkippedPath(dirpath)) {
                		// Passes the already decremented depth, so each level lowers the remaining
                		// budget by one.
                		count += countLevel(files[i], obtainResult, depth);
                	}
                }
            }
        }

        return count;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * When scanner get result.
     */
    protected abstract void onResult(JunkFileResult result);

    /**
     * Called with each directory being scanned.
     */
    protected abstract void onProgress(File... path);
}

/*
 * Collects the files a junk scan finds into seven lists, one per junk type. addFile wraps each
 * file in a JunkFile built from the matcher and the requested type, then stores it under the type
 * that JunkFile reports. getFiles hands out a copy of one list at a time. The scanner fills a
 * single instance on its background thread and stores the total through setCount once the walk
 * ends.
 */
package galdevio.android.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import galdevio.android.filesystem.JunkFile.JunkFileType;

public final class JunkFileResult {

    private ArrayList<File>  emptyDirs;
    private ArrayList<File>  tempFiles;
    private ArrayList<File>  logFiles;
    private ArrayList<File>  thumbFiles;
    private ArrayList<File>  lostFiles;
    private ArrayList<File>  remanentFiles;
    private ArrayList<File>  invalidFiles;

    private final String junkName;
    /**
     * The total the scanner stores through setCount after its walk. addFile does not change it, so
     * it can differ from the sum of the list sizes.
     */
    private int count;

    public JunkFileResult() {
        super();
        this.junkName = "JunkFile";
        this.emptyDirs      = new ArrayList<File>();
        this.tempFiles      = new ArrayList<File>();
        this.thumbFiles     = new ArrayList<File>();
        this.logFiles       = new ArrayList<File>();
        this.lostFiles      = new ArrayList<File>();
        this.remanentFiles  = new ArrayList<File>();
        this.invalidFiles   = new ArrayList<File>();
        this.count          = 0;
    }

    /**
     * Returns 1 when the file is stored and 0 when the JunkFile reports any other type, such as
     * UNKNOWN, so callers can add the results up into a count. The list is chosen by the type the
     * JunkFile reports, not by junkType directly. Duplicates are not checked, so adding the same
     * file twice stores it twice and counts 2.
     */
    public final int addFile( File file, FileMatcher fileMatcher, JunkFileType junkType ) {

    	int add_count = 1;
    	JunkFile junk_file = new JunkFile(file, fileMatcher, junkType);

    	switch (junk_file.getType()) {
        case EMPTY_DIR:
            this.emptyDirs.add(junk_file.getFile());
            break;

        case TEMP_FILE:
            this.tempFiles.add(junk_file.getFile());
            break;

        case LOG_FILE:
            this.logFiles.add(junk_file.getFile());
            break;

        case THUMB_FILE:
            this.thumbFiles.add(junk_file.getFile());
            break;

        case LOST_FILE:
            this.lostFiles.add(junk_file.getFile());
            break;

        case REMANENT_FILE:
            this.remanentFiles.add(junk_file.getFile());
            break;

        case INVALID_FILE:
            this.invalidFiles.add(junk_file.getFile());
            break;

        default:
            add_count = 0;
            break;
        }
        return add_count;
    }

    /**
     * Overwrites the total. The scanner, which is in the same package, calls it once after every
     * root has been walked.
     */
    protected final void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns a copy of the type's list, which the caller keeps after this result is gone. Returns
     * null for any type not listed, such as UNKNOWN.
     */
    public final List<File> getFiles(JunkFileType type) {
        List<File> junkLists = null;
        switch (type) {
        case EMPTY_DIR:
            junkLists = this.emptyDirs;
            break;

        case TEMP_FILE:
            junkLists = this.tempFiles;
            break;

        case LOG_FILE:
            junkLists = this.logFiles;
            break;

        case THUMB_FILE:
            junkLists = this.thumbFiles;
            break;

        case LOST_FILE:
            junkLists = this.lostFiles;
            break;

        case REMANENT_FILE:
            junkLists = this.remanentFiles;
            break;

        case INVALID_FILE:
            junkLists = this.invalidFiles;
            break;

        default:
            break;
        }

        // A new ArrayList on each call, so a caller that edits the returned list leaves this
        // result's lists unchanged.
        return junkLists == null ? null : new ArrayList<File>(junkLists);
    }

    /**
     * Empties every list. The copies handed out by getFiles, for example to a JunkGroup, keep their
     * files.
     */
    @Override
    protected final void finalize() throws Throwable {
    	this.emptyDirs.clear();
    	this.tempFiles.clear();
    	this.thumbFiles.clear();
    	this.logFiles.clear();
    	this.lostFiles.clear();
    	this.remanentFiles.clear();
    	this.invalidFiles.clear();
    	super.finalize();
    }
}

/*
 * Pairs a file with its junk kind, which is settled once in the constructor.
 */
package galdevio.android.filesystem;

import java.io.File;

/**
 * A file the junk scan found, with its kind: a file the matcher accepts is a remnant, any other
 * keeps the kind the scanner gave it.
 */
public final class JunkFile {

    public enum JunkFileType {
        UNKNOWN,
        EMPTY_DIR,
        TEMP_FILE,
        LOG_FILE,
        THUMB_FILE,
        LOST_FILE,
        REMANENT_FILE,
        INVALID_FILE,
    }

    private final File file;
    private final JunkFileType type;

    /**
     * UNKNOWN unless the matcher accepts the file.
     */
    public JunkFile(File file, FileMatcher matcher) {
        this(file, matcher, JunkFileType.UNKNOWN);
    }

    public JunkFile(File file, FileMatcher matcher, JunkFileType type) {
        this.file = file;
        // The matcher overrides the given kind: a file passed as TEMP_FILE that the matcher
        // accepts becomes REMANENT_FILE; with a null matcher the given kind stays.
        this.type = matcher != null && matcher.accept(file) ? JunkFileType.REMANENT_FILE : type;
    }

    public final File getFile() {
        return file;
    }

    public final JunkFileType getType() {
        return type;
    }
}

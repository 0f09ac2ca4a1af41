/*
 * Holds one junk type's list of files for display, with a checked flag that can be set or toggled,
 * and adds up the sizes of its files. It starts as an empty UNKNOWN group until update supplies a
 * type and a list.
 */
package galdevio.android.filesystem;

import java.io.File;
import java.util.Collections;
import java.util.List;

import galdevio.android.filesystem.JunkFile.JunkFileType;

public final class JunkGroup {

    private JunkFileType  type;
    private List<File>    files;
    private boolean       checked;

    public JunkGroup() {
        this.type = JunkFileType.UNKNOWN;
        this.files = Collections.emptyList();
        this.checked = false;
    }

    public final void update(JunkFileType type, List<File> files) {
        this.type = type;
        // Keeps the given list itself, so later changes to it show here.
        this.files  = files;
    }

    public final List<File> getFiles() {
        return this.files;
    }

    public final int getCount() {
        // Counts null entries too, while getTotalSize skips them.
        return this.files.size();
    }

    /**
     * Sums File.length(), which is 0 for a file that no longer exists, so deleted entries add
     * nothing. For a folder the value is not defined by File.
     */
    public final long getTotalSize() {
        File tmp_file;
        long fsize = 0;
        for ( int i = 0; i < this.files.size(); i++ ) {
            tmp_file = this.files.get(i);
            if (tmp_file != null) {
                fsize += tmp_file.length();
            }
        }
        return fsize;
    }

    public final JunkFileType getType() {
        return this.type;
    }

    public final void setChecked(boolean sign) {
        this.checked = sign;
    }
    
    public final boolean isChecked() {
        return this.checked;
    }

    public final void toggleChecked() {
        this.checked = !this.checked;
    }
}

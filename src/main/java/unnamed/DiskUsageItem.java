/*
 * Node of a lazily built tree over FileItem entries for showing disk usage per directory.
 * getChildren lists a directory on first use, putting a back entry first when the node has a
 * parent, and re-sorts with FileItemComparator whenever needsSort is set. Sizes come from the file
 * and percentages from the share of the parent's size. delete removes a subtree, and onSizeRemoved
 * walks up the parents to subtract freed bytes and mark each level for re-sorting.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.Checkable;

import com.lenovo.optimizer.database.RemanetFileListDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import galdevio.filesystem.FileItem;

public final class DiskUsageItem implements Checkable {
    private DiskUsageItem parent = null;
    private List<DiskUsageItem> children = null;
    /**
     * A back entry reports size 0, is sorted first and is skipped by delete.
     */
    private boolean isBackEntry = false;
    private FileItem file = null;
    private float weight = -1.0f;
    /**
     * Starts true so the first getChildren sorts; onSizeRemoved sets it again on every ancestor.
     */
    private boolean needsSort = true;

    public DiskUsageItem(FileItem file, DiskUsageItem parent) {
        this.file = file;
        this.parent = parent;
    }

    private DiskUsageItem(FileItem file) {
        this(file, null);
    }

    public final String getName() {
        return this.file.getName();
    }

    public final boolean isBackEntry() {
        return this.isBackEntry;
    }

    public final boolean isDirectory() {
        return this.file == null ? false : this.file.isDirectory();
    }

    public final boolean isFile() {
        return this.file == null ? false : this.file.isFile();
    }

    public final List<DiskUsageItem> getChildren() {
        if (children == null) {
            List<DiskUsageItem> list = new ArrayList<DiskUsageItem>();
            if (parent != null) {
                // Entry that leads back to the parent directory
                DiskUsageItem item = new DiskUsageItem(new FileItem(""));
                item.isBackEntry = true;
                list.add(item);
            }
            FileItem[] fileItems = file.listItems();
            if (fileItems != null) {
                for (FileItem fileItem : fileItems) {
                    list.add(new DiskUsageItem(fileItem, this));
                }
            }
            this.children = list;
        }
        if (children != null && this.needsSort) {
            Collections.sort(this.children, FileItemComparator.getInstance());
            this.needsSort = false;
        }
        return this.children;
    }

    @Override
    public final boolean isChecked() {
        return this.file.isChecked();
    }

    @Override
    public final void setChecked(boolean checked) {
        this.file.setChecked(checked);
    }

    @Override
    public final void toggle() {
        this.file.toggle();
    }

    public final long getSize() {
        return isBackEntry ? 0L : file.length();
    }

    public final CharSequence getSizeText(Context context) {
        return Formatter.formatFileSize(context, getSize());
    }

    private float computeWeight() {
        double frac = 0.00;
        if (this.parent != null) {
            // Example: 250 bytes under a 1000-byte parent give 0.25, shown as 25 by getPercent and
            // as 25% by getPercentText.
            frac = (double) getSize() / this.parent.getSize();
        }
        this.weight = (float) frac;
        return this.weight;
    }

    public final int getPercent() {
        return (int) (100.0f * computeWeight());
    }

    public final CharSequence getPercentText() {
        if (getSize() == 0) {
            return "0%";
        }
        // DecimalFormat's percent pattern multiplies by 100 and keeps up to two decimals, so
        // 0.1234 reads 12.34%.
        return new DecimalFormat("#.##%").format((double) computeWeight());
    }

    public final void setParent(DiskUsageItem parentItem) {
        // Takes the given item's parent, not the item itself; loadDirectory relies on this so a
        // back entry points one level above the listed directory.
        this.parent = parentItem.parent;
    }

    /**
     * Directories recurse into their children, clear the child list and are deleted once empty.
     * Files subtract their size, read before they go, and are deleted. The callback also fires for
     * each directory, after its children. Back entries are skipped.
     */
    public final void delete(OnFileDeletedListener callback) {
        if (!isBackEntry) {
            List<DiskUsageItem> subFileItems;
            if (isDirectory()) {
                // Children are deleted first so the directory is empty when its own delete runs.
                subFileItems = getChildren();
                if (subFileItems != null && !subFileItems.isEmpty()) {
                    for (DiskUsageItem diskUsageItem : subFileItems) {
                        diskUsageItem.delete(callback);
                    }
                    subFileItems.clear();
                }
                file.delete();
            } else {
                // Only files report removed size; a directory's bytes are accounted for by its
                // files' calls.
                onSizeRemoved(getSize());
                file.delete();
            }
            if (callback != null) {
                callback.onFileDeleted(file.getName());
            }
        }
    }

    public final DiskUsageItem getParent() {
        return parent;
    }

    private void onSizeRemoved(long size) {
        // Example: removing a 100-byte file calls reduceSize with 100 on its own FileItem and on
        // every ancestor's, and each ancestor re-sorts its children on next access.
        this.file.reduceSize(size);
        if (this.parent != null) {
            this.parent.onSizeRemoved(size);
            this.parent.needsSort = true;
        }
    }

    public final CharSequence getAppLabel(RemanetFileListDatabase dbHelper, FileItem root) {
        // Labels are looked up only for entries directly under the given root. An exact
        // install-path match is tried first; only when that query returns null is a prefix match
        // tried, with a trailing slash for directories.
        if (parent != null && parent.file.equals(root) && dbHelper != null) {
            ArrayList<AppRecord> records = dbHelper.queryByInstallPath(file.getName());
            if (records == null) {
                String prefix = file.getName();
                if (file.isDirectory()) {
                    prefix = prefix + "/";
                }
                records = dbHelper.queryByPathPrefix(prefix);
            }
            if (records != null && records.size() > 0) {
                return records.get(0).getLabel();
            }
        }
        return null;
    }

    public interface OnFileDeletedListener {
        void onFileDeleted(String fileName);
    }
}

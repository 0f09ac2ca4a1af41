/*
 * Groups paths on disk under one app label: a root-relative path that becomes a comma-joined list
 * as folders are appended, the full paths on each storage root and the package names tied to them.
 * It is built either from a comma-separated line or from database records, and mergeItem adds
 * paths and packages without duplicates. The size is recomputed from disk on every computeSize or
 * getSizeText call. Items start checked.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RemnantItem {
    private long size = -1;
    private ArrayList<String> paths = null;
    private ArrayList<String> packageNames = null;
    private String label;
    private String path;
    private boolean checked = true;

    public RemnantItem(String rawData, File... roots) {
        // The line format is label,path,package[,package...]; with fewer than three fields, label,
        // path and packageNames stay null and paths stays empty.
        this.paths = new ArrayList<String>();
        String[] items = rawData.split(",");
        if (items.length >= 3) {
            this.label = items[0];
            this.path = items[1];
            if (roots != null) {
                StringBuffer pathBuf = new StringBuffer();
                for (int i = 0; i < roots.length; i++) {
                    // Example: path data/x under existing roots /mnt/a and /mnt/b/ gives
                    // /mnt/a/data/x and /mnt/b/data/x; missing or null roots add nothing.
                    if (!(roots[i] == null || !roots[i].exists())) {
                        String rootPath = roots[i].getAbsolutePath();
                        if (rootPath.endsWith(File.separator)) {
                            pathBuf.append(rootPath).append(items[1]);
                        } else {
                            pathBuf.append(rootPath).append(File.separator).append(items[1]);
                        }
                        this.paths.add(pathBuf.toString());
                        pathBuf.delete(0, pathBuf.length());
                    }
                }
            }
            if (items.length > 2) {
                this.packageNames = new ArrayList<String>();
                for (int i = 2; i < items.length; i++) {
                    this.packageNames.add(items[i]);
                }
                this.packageNames.trimToSize();
            }
        }
    }

    /**
     * records must not be empty, and the label comes from the last record. fullPath is the full path
     * and installPath the root-relative one.
     */
    public RemnantItem(ArrayList<AppRecord> records, String fullPath, String installPath) {
        this.paths = new ArrayList<String>();
        Iterator<AppRecord> iterator = records.iterator();
        AppRecord record = null;
        this.packageNames = new ArrayList<String>();
        while (iterator.hasNext()) {
            record = iterator.next();
            this.packageNames.add(record.getPackageName());
        }
        this.label = record.getLabel();
        this.path = installPath;
        this.paths.add(fullPath);
    }

    public final void appendFolder(String folder) {
        // Example: path a followed by appendFolder(b) gives a,b; this method itself does not check
        // for repeats.
        this.path += "," + folder;
    }

    @Override
    protected final void finalize() throws Throwable {
        // Empties both lists when the object is finalized; packageNames may be null here.
        this.paths.clear();
        if (this.packageNames != null) {
            this.packageNames.clear();
        }
        super.finalize();
    }

    public final void addPath(String path) {
        if (!this.paths.contains(path)) {
            this.paths.add(path);
        }
    }

    public final void addPackageName(String packageName) {
        // Needs packageNames to exist, which the line constructor only guarantees with at least
        // three fields.
        if (!this.packageNames.contains(packageName)) {
            this.packageNames.add(packageName);
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getPath() {
        return this.path;
    }

    public final List<String> getPackageNames() {
        return this.packageNames;
    }

    public final List<String> getPaths() {
        return this.paths;
    }

    public final long computeSize() {
        // Each call walks all paths again; the stored size is only the latest total.
        Iterator<String> iterator = this.paths.iterator();
        long size = 0;
        while (iterator.hasNext()) {
            File file = new File(iterator.next());
            long fileSize = FileUtils.sizeOf(file);
            size += fileSize;
        }
        this.size = size;
        return this.size;
    }

    public final int getPathCount() {
        return this.paths.size();
    }

    public final String getSizeText(Context context) {
        return Formatter.formatFileSize(context, computeSize());
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void toggle() {
        this.checked = !this.checked;
    }
}

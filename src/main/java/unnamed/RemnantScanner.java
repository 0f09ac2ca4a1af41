/*
 * FileMatcher that finds paths the database maps to app records whose packages are not installed,
 * and gathers them into RemnantItem groups. accept strips rootLength characters from each
 * candidate path, looks up the rest and, when none of the matching packages is installed, merges
 * the path into results by label. setRootLength must be called with a non-zero length first, or
 * nothing is looked up. accept always returns true.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lenovo.optimizer.database.RemanetFileListDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galdevio.android.filesystem.FileMatcher;

public final class RemnantScanner implements FileMatcher {
    private ArrayList<RemnantItem> pendingItems = new ArrayList<RemnantItem>();
    private ArrayList<RemnantItem> results = new ArrayList<RemnantItem>();
    /**
     * Listed once at construction and checked by package name in accept.
     */
    private List<String> installedPackages = null;
    private int rootLength;
    private File primaryRoot = null;
    private File secondaryRoot = null;
    private RemanetFileListDatabase dbHelper;

    /**
     * roots must hold at least one entry; only the first two are kept.
     */
    public RemnantScanner(Context context, File... roots) {
        PackageLister lister = new PackageLister(context);
        this.installedPackages = lister.listPackageNames();
        dbHelper = new RemanetFileListDatabase(context, new XmlDatabaseDefinition(context));
        this.rootLength = 0;
        this.primaryRoot = roots[0];
        if (roots.length > 1) {
            this.secondaryRoot = roots[1];
        }
    }

    public final void setRootLength(int length) {
        this.rootLength = length;
    }

    public final List<RemnantItem> getResults() {
        // Trims spare capacity and returns the live list, so clearResults also empties what a
        // caller holds.
        this.results.trimToSize();
        return this.results;
    }

    public final void clearResults() {
        this.results.clear();
    }

    private void mergeItem(ArrayList<AppRecord> appRecords, String path, String installPath) {
        boolean isNewItem = true;
        Iterator<RemnantItem> itemIterator = this.results.iterator();
        // Groups are matched on the first record's label; appRecords must not be empty.
        AppRecord inserted = appRecords.iterator().next();
        while (itemIterator.hasNext()) {
            RemnantItem record = itemIterator.next();
            if (record.getLabel().equals(inserted.getLabel())) {
                Iterator<AppRecord> recordIter = appRecords.iterator();
                while (recordIter.hasNext()) {
                    AppRecord dbRecord = recordIter.next();
                    // The path and its install path are added once, while every record's package
                    // name is added, skipping names already there.
                    if (!record.getPaths().contains(path)) {
                        record.addPath(path);
                        record.appendFolder(installPath);
                    }
                    record.addPackageName(dbRecord.getPackageName());
                }
                isNewItem = false;
                break;
            }
        }
        if (isNewItem) {
            this.results.add(new RemnantItem(appRecords, path, installPath));
        }
    }

    @Override
    public final boolean accept(File file) {
        // Paths are looked up when they are neither root.
        if (!file.getPath().equals(this.primaryRoot.getAbsolutePath()) && (this.secondaryRoot == null || !file.getPath().equals(this.secondaryRoot.getAbsolutePath()))) {
            String path = file.getPath();
            ArrayList<AppRecord> appRecords = null;
            // Example: with rootLength 8, /mnt/sd/app/data is looked up as app/data.
            if (this.rootLength != 0) {
                appRecords = this.dbHelper.queryByInstallPath(path.substring(this.rootLength));
            } else {
                Log.i("jdoe-downRemanet", "a little problem of different storage path ");
            }
            if (appRecords != null && appRecords.size() != 0) {
                boolean isInstalled = false;
                if (appRecords != null) {
                    Iterator<AppRecord> recordIter = appRecords.iterator();
                    while (recordIter.hasNext()) {
                        AppRecord appRecord = recordIter.next();
                        // One installed package is enough to skip the whole match.
                        if (this.installedPackages.contains(appRecord.getPackageName())) {
                            isInstalled = true;
                            Log.i("jdoe-downRemanet", appRecord.getPackageName() + "===" + appRecord.getPath() + " IS INSTALLED");
                            break;
                        }
                    }
                }
                if (!isInstalled) {
                    // mergeItem receives the full path and the root-relative path.
                    mergeItem(appRecords, path, path.substring(this.rootLength));
                }
            }
        }
        return true;
    }
}

/*
 * Wraps one RunningProcessInfo with a selection flag and an optional size supplied from outside.
 * Identity, label and icon calls are passed to the wrapped info. Until markSizeSet is called,
 * getSize reports the wrapped info's PSS in bytes; after that it reports the sum last stored by
 * setSize. setSize and markSizeSet are separate calls, so a caller needs both before getSize
 * switches to the stored value.
 */
package galdevio.application.process;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.text.format.Formatter;

import unnamed.AppDataHelper;

/**
 * Mini wrapper for RunningProcessInfo, provides 3 additional attributes: checked, size,
 * sizeSet
 */
public final class ProcessItem {

    private RunningProcessInfo info;

    private boolean checked = false;

    private boolean sizeSet = false;

    private long size = 0;

    public ProcessItem(RunningProcessInfo info) {
        this.info = info;
    }

    // getter / setter

    public final void setChecked(boolean b) {
        checked = b;
    }

    public final boolean isChecked() {
        return checked;
    }

    public final Drawable getIcon(Context context, PackageManager pm) {
        return info.getIcon(context, pm);
    }

    public final String getLabel(Context context) {
        return info.getLabel(context);
    }

    public final int getPid() {
        return info.getPid();
    }

    public final String getPackageName() {
        return info.getPackageName();
    }

    /**
     * Looks up the label for the resolved package name only, so unlike getLabel it never carries
     * the " [sub]" suffix of a sub-process.
     */
    public final String getBaseLabel(Context context) {
        final AppDataHelper p = AppDataHelper.getInstance(context);
        final String pkg = info.getPackageName();
        return p.getLabel(pkg);
    }

    public final RunningProcessInfo getInfo() {
        return info;
    }

    /**
     * get packageNames in RunningProcessInfo
     * 
     * @return comma(,) splitted array of packagenames, null if not exists
     */
    public final String[] getPackageNames() {
        // Example: "com.a,com.b" gives two elements, while an empty joined string gives a
        // one-element array holding "".
        return info == null || info.getPackageNames() == null ? null : info.getPackageNames()
                .split(",");
    }

    // sizing related

    public final void markSizeSet() {
        this.sizeSet = true;
    }

    public final boolean isSizeSet() {
        return sizeSet;
    }

    /**
     * Stores the sum but leaves sizeSet untouched; for example, setSize(2048, 512) stores 2560,
     * which getSize returns only after markSizeSet.
     */
    public final void setSize(long sizePss, long cacheSize) {
        size = sizePss + cacheSize;
    }

    public final long getSize() {
        return sizeSet ? size : info.getMemoryBytes();
    }

    /**
     * Formats the stored size field directly, whatever sizeSet is, so it shows zero bytes until
     * setSize has been called.
     */
    public final String getSizeText(Context context) {
        return Formatter.formatFileSize(context, size);
    }

    public final void setMemoryInfo(Debug.MemoryInfo m) {
        info.setMemoryInfo(m);
    }
}

/*
 * Wraps one package's cache info together with a checked flag that starts true. The package name
 * and cache size are read straight from the wrapped info, so it must not be null when they are
 * called.
 */
package unnamed;

public final class CacheInfoItem {
    private PackageSizeCalculator.PackageCacheInfo info;
    private boolean checked = true;

    public CacheInfoItem(PackageSizeCalculator.PackageCacheInfo info) {
        this.info = info;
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

    public final PackageSizeCalculator.PackageCacheInfo getInfo() {
        return this.info;
    }

    public final String getPackageName() {
        return this.info.packageName;
    }

    public final long getCacheSize() {
        return this.info.cacheSize;
    }
}

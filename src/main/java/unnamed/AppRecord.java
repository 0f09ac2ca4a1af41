/*
 * Plain holder for one app record from the database: a display label, a path and a package name.
 * Each field can be set through the full constructor or a setter, and any of them may stay null.
 */
package unnamed;

public final class AppRecord {
    private String label;
    private String path;
    private String packageName;

    public AppRecord() {
    }

    public AppRecord(String label, String path, String packageName) {
        this.label = label;
        this.path = path;
        this.packageName = packageName;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}

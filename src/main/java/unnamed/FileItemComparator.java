/*
 * Orders DiskUsageItem rows: a back entry first, then larger sizes before smaller, with equal
 * sizes ordered by name ignoring case. Both branches apply this same rule whether or not the two
 * items are of the same kind.
 */
package unnamed;

import java.util.Comparator;

public final class FileItemComparator implements Comparator<DiskUsageItem> {
    private static FileItemComparator INSTANCE = new FileItemComparator();

    @Override
    public final int compare(DiskUsageItem left, DiskUsageItem right) {
        if (left.isBackEntry()) {
            return -1;
        }
        if (right.isBackEntry()) {
            return 1;
        }
        if ((left.isDirectory() && right.isDirectory()) || (left.isFile() && right.isFile())) {
            long cmpSize = left.getSize() - right.getSize();
            if (cmpSize != 0) {
                // Example: sizes 300 and 100 return -1, so the 300-byte row comes first.
                return cmpSize > 0 ? -1 : 1;
            } else {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        } else if (left.getSize() > right.getSize()) {
            return -1;
        } else {
            if (left.getSize() < right.getSize()) {
                return 1;
            }
            return left.getName().compareToIgnoreCase(right.getName());
        }
    }

    public static FileItemComparator getInstance() {
        return INSTANCE;
    }
}

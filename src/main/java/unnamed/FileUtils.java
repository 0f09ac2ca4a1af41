/*
 * Static helpers for closing streams and for sizing, deleting and testing files and directory
 * trees recursively.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * 文件操作工具
 */
public final class FileUtils {

    /**
     * Closes the stream and ignores a null stream or an error on close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bytes of a file, or of all files under a directory; 0 when it does not exist.
     */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or an unreadable or missing path; a directory holding
        // a 10-byte file and a 20-byte file sizes as 30.
        if (children == null)
            return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children)
            size += sizeOf(child);
        return size;
    }

    /**
     * Deletes a file, or a directory with all it holds; true when nothing is left.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        // The children's results are not checked, and the final test also answers true for a path
        // that was already gone.
        return file.delete() || !file.exists();
    }

    public static boolean isEmptyDir(File dir) {
        String[] children = dir.list();
        // false for a plain file or a missing path, since list is then null.
        return children != null && children.length == 0;
    }
}

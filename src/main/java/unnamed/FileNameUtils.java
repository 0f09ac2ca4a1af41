/*
 * Splits file names into base name and extension, treating both / and \ as path separators on any
 * platform.
 */
package unnamed;

import java.io.File;

public final class FileNameUtils {

    public static final String EXTENSION_SEPARATOR = ".";
    private static final char SYSTEM_SEPARATOR = File.separatorChar;
    private static char OTHER_SEPARATOR;

    static {
        if (SYSTEM_SEPARATOR == '\\') {
            OTHER_SEPARATOR = '/';
        } else {
            OTHER_SEPARATOR = '\\';
        }
    }

    private static int lastSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf('/');
        int lastWindowsPos = filename.lastIndexOf('\\');
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * A dot before the last separator belongs to a directory, not to the file: dir.v2/file gives
     * -1, while dir/file.txt gives the index of its dot.
     */
    private static int extensionIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf('.'); // 获取最后一个点的位置
        int lastSeparatorPost = lastSeparatorIndex(filename); // 获取最后一个分隔符的位置
        return lastSeparatorPost > extensionPos ? -1 : extensionPos;
    }

    public static String getBaseName(String filename) {
        // Example: /sdcard/log/crash.txt becomes crash.txt, then crash; a name without a dot is
        // returned whole.
        String name = filename == null ? null : filename.substring(lastSeparatorIndex(filename) + 1);
        if (name != null) {
            int index = extensionIndex(name);
            return index == -1 ? name : name.substring(0, index);
        }
        return null;
    }

    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = extensionIndex(filename);
        // Only the text after the last dot counts: a.tar.zip gives zip, and a name without a dot
        // gives an empty string.
        return index == -1 ? "" : filename.substring(index + 1);
    }

}

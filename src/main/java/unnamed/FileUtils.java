package unnamed;

import java.io.Closeable;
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
}

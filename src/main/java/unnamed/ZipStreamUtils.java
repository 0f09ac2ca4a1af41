/*
 * Copies a file's bytes into the currently open entry of a ZipOutputStream in chunks of up to 4096
 * bytes, closing the input file even when reading or writing fails.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 压缩流工具
 */
public final class ZipStreamUtils {

    /**
     * Writes the file's bytes into the zip entry that is open.
     */
    public static void writeToZip(File file, ZipOutputStream zos) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                zos.write(buffer, 0, count);
            }
        } finally {
            // Only the input stream is closed here; zos and its entry stay open for the caller.
            in.close();
        }
    }
}

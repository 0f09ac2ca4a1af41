/*
 * Copies one file to another byte for byte through an 8 KB buffer, for any source path.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an installed app's APK file.
 */
public final class ApkCopier {

    /**
     * Copies the file at sourcePath to dest, replacing what dest held.
     */
    public static void copy(String sourcePath, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file. Both streams are closed in finally even when
            // opening dest fails, with closeQuietly skipping the null one.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }
}

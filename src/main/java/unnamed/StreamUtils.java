/*
 * Copies the stream into memory in 4096-byte chunks and decodes the whole buffer as UTF-8 at the
 * end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取工具
 */
public final class StreamUtils {

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps intact a multibyte character that was split across
            // two reads.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails, so callers must not use it afterwards.
            in.close();
        }
    }
}

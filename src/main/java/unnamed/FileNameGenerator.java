/*
 * Produces file names of the form prefix, then a yyyyMMddHHmmss timestamp, then a five-digit
 * sequence number, then an optional .extension.
 */
package unnamed;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class FileNameGenerator {

    private static AtomicLong counter = new AtomicLong(0);

    public synchronized static String generateFileName(String prefix, String extension) {
        prefix = prefix == null ? "" : prefix;
        StringBuilder builder = new StringBuilder(prefix);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = dateFormat.format(date);
        NumberFormat numberFormat = new DecimalFormat("00000");
        long count = counter.incrementAndGet();
        // The counter runs from 1 to 99999: the call that reaches 99999 still uses that value and
        // resets the counter to 0, so the next name gets 00001. Prefix crash with extension log
        // gives crash, 14 timestamp digits, 00001 and .log.
        if (count >= 99999) {
            counter.set(0);
        }
        String sequence = numberFormat.format(count);
        builder.append(dateString).append(sequence);
        if (extension != null && extension.length() != 0) {
            builder.append(".").append(extension);
        }
        return builder.toString();
    }

}

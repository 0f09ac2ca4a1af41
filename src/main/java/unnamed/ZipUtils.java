/*
 * Writes zip archives that each hold one entry: zipFile wraps an existing file, and zipText wraps
 * a string as a .txt entry named after the archive. Both replace any existing output file, log
 * failures under the FeedbackClient tag, and return true only when the archive was written and
 * closed.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    public static boolean zipFile(File inputFile, File outputZipFile) {

        boolean successed = false;
        if (inputFile == null) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile null input file");
            return successed;
        }

        if (!inputFile.exists()) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile file dose not exists");
            return successed;
        }

        if (outputZipFile == null) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile null output file");
            return successed;
        }

        try {

            // false opens the output for overwrite, so an older archive of the same name is
            // replaced rather than appended to.
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputZipFile, false));
            // The entry keeps the input's bare name, so crash.txt is stored as crash.txt inside
            // crash.zip.
            ZipEntry entry = new ZipEntry(inputFile.getName());
            zos.putNextEntry(entry);

            ZipStreamUtils.writeToZip(inputFile, zos);

            zos.closeEntry();
            zos.finish();
            zos.close();
            successed = true;
        } catch (FileNotFoundException e) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile file not found", e);
        } catch (IOException e) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile IOException", e);
        }
        return successed;
    }
    
    public static boolean zipText(String inputText, File outputZipFile) {

        boolean successed = false;
        if (inputText == null) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile null input text");
            return successed;
        }

        if (outputZipFile == null) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile null output zipfile");
            return successed;
        }

        try {

            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputZipFile, false));
            // The entry name follows the archive name: logcat.zip holds logcat.txt.
            ZipEntry entry = new ZipEntry(FileNameUtils.getBaseName(outputZipFile.getName())+".txt");
            zos.putNextEntry(entry);

            if(inputText!=null) {
            	// getBytes uses the platform default charset.
            	zos.write(inputText.getBytes());
            }
            
            zos.closeEntry();
            zos.finish();
            zos.close();
            successed = true;
        } catch (FileNotFoundException e) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile ");
        } catch (IOException e) {
            Log.e("FeedbackClient", "ZIPUtils::getZipFile ");
        }
        return successed;
    }

}

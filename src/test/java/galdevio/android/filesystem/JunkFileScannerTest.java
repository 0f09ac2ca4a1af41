/*
 * Tests JunkFileScanner, a background scan over a root folder that reports each visited folder
 * through onProgress and hands a JunkFileResult to onResult. scan() runs it on the tree that
 * write() builds and blocks until it finishes. With a FileMatcher the test checks how far down
 * folders are offered to it. Without one it checks how files are sorted into junk kinds, and that
 * a JunkGroup keeps its files after the result is garbage-collected.
 */
package galdevio.android.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import galdevio.android.filesystem.JunkFile.JunkFileType;

@RunWith(RobolectricTestRunner.class)
public class JunkFileScannerTest {

    /**
     * Shared by the helpers; each test sets it to a fresh temporary storage folder before writing
     * files.
     */
    private static File root;

    private static void write(String name) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        // Every file is 10 zero bytes, and missing parent folders are created first.
        Files.write(file.toPath(), new byte[10]);
    }

    private static List<String> names(List<File> files) {
        // The TreeSet sorts and removes duplicates; the root itself becomes an empty string.
        TreeSet<String> names = new TreeSet<String>();
        for (File file : files) {
            names.add(file.getPath().substring(root.getPath().length()));
        }
        return new ArrayList<String>(names);
    }

    /** Runs the scan as the screens do and hands back what onResult got, with the folders shown. */
    private static JunkFileResult scan(FileMatcher matcher, int depth, final List<File> shown) throws Exception {
        final JunkFileResult[] result = new JunkFileResult[1];
        JunkFileScanner scanner = new JunkFileScanner(matcher, depth) {
            @Override
            protected void onResult(JunkFileResult r) {
                result[0] = r;
            }

            @Override
            protected void onProgress(File... path) {
                // Only the first path of each progress call is recorded.
                shown.add(path[0]);
            }
        };
        scanner.execute(root);
        // get() waits for the background work, and idling the main looper then delivers onResult
        // and the progress calls posted there.
        scanner.get();
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void matcherSeesTheFoldersDownToTheScanDepth() throws Exception {
        root = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        write("tencent/qq/cache/img/a.jpg");
        write("baidu/map/tiles.dat");
        final List<File> seen = new ArrayList<File>();
        FileMatcher remnants = new FileMatcher() {
            @Override
            public boolean accept(File file) {
                seen.add(file);
                return true;
            }
        };
        List<File> shown = new ArrayList<File>();
        JunkFileResult result = scan(remnants, 3, shown);
        // With depth 3 the matcher gets the root and the folders one and two levels below it, so
        // tencent/qq is seen but tencent/qq/cache is not, and no files appear.
        assertEquals("[, /baidu, /baidu/map, /tencent, /tencent/qq]", names(seen).toString());
        assertEquals(names(seen), names(shown));
        // Though the matcher accepts every folder, the result holds no remnant files.
        assertEquals(0, result.getFiles(JunkFileType.REMANENT_FILE).size());
    }

    @Test
    public void withoutMatcherFilesAreSortedIntoJunkKinds() throws Exception {
        root = RuntimeEnvironment.getTempDirectory().create("storage").toFile();
        write("app/temp.log");
        write("app/crash.log");
        write("app/logs/Log_1.txt");
        write("app/data.bin");
        write("DCIM/.thumbnails/1.jpg");
        write("LOST.DIR/0001");
        write("Music/song.tmp");
        // the user's own files, whose names only hold tmp, temp or log inside a word
        write("notes/template.txt");
        write("notes/catalog.pdf");
        write("blog/2020/post.txt");
        write("logo/brand.png");
        new File(root, "app/empty").mkdirs();
        List<File> shown = new ArrayList<File>();
        // No matcher, and a depth of 100, deep enough for the whole tree.
        JunkFileResult result = scan(null, 100, shown);
        // temp.log counts as temporary, not as a log; Music/song.tmp and data.bin are in none of
        // the kinds checked here.
        assertEquals("[/app/temp.log]", names(result.getFiles(JunkFileType.TEMP_FILE)).toString());
        // The logs folder is listed together with the file inside it, while template, catalog,
        // blog and logo are not matched.
        assertEquals("[/app/crash.log, /app/logs, /app/logs/Log_1.txt]", names(result.getFiles(JunkFileType.LOG_FILE)).toString());
        assertEquals("[/DCIM/.thumbnails, /DCIM/.thumbnails/1.jpg]", names(result.getFiles(JunkFileType.THUMB_FILE)).toString());
        assertEquals("[/LOST.DIR, /LOST.DIR/0001]", names(result.getFiles(JunkFileType.LOST_FILE)).toString());
        // app/empty is the only folder with nothing in it; app/logs holds a file.
        assertEquals("[/app/empty]", names(result.getFiles(JunkFileType.EMPTY_DIR)).toString());

        // A group given the log files, as the trash screen gives them, keeps them once the scan's
        // result is collected.
        JunkGroup logs = new JunkGroup();
        logs.update(JunkFileType.LOG_FILE, result.getFiles(JunkFileType.LOG_FILE));
        // A weak reference tells when the result has been collected.
        WeakReference<JunkFileResult> collected = new WeakReference<JunkFileResult>(result);
        result = null;
        // Collection is requested up to 100 times, stopping once the reference is cleared.
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
        }
        System.runFinalization();
        assertNull(collected.get());
        // crash.log, the logs folder and Log_1.txt make three entries.
        assertEquals(3, logs.getCount());
    }
}

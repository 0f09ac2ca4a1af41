/*
 * Checks that FileItem.length() of a directory adds up every file beneath it, however deep, and
 * that listItems returns the direct children ordered by that size, largest first.
 */
package galdevio.filesystem;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {

    /**
     * Parent folders are created so that nested names such as music/live/b.mp3 work; the file
     * holds the given number of zero bytes.
     */
    private static void write(File dir, String name, int bytes) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
    }

    @Test
    public void directorySizeIsItsFilesAndListIsLargestFirst() throws Exception {
        File root = RuntimeEnvironment.getTempDirectory().create("disk").toFile();
        write(root, "music/a.mp3", 3000);
        write(root, "music/live/b.mp3", 5000);
        write(root, "notes.txt", 100);
        write(root, "movie.mp4", 7000);
        new File(root, "empty").mkdir();

        // music is 3000 + 5000 from the nested live folder = 8000; the root adds 100 and 7000 for
        // 15100.
        assertEquals(8000, new FileItem(new File(root, "music").getPath()).length());
        assertEquals(15100, new FileItem(root.getPath()).length());

        FileItem[] items = new FileItem(root.getPath()).listItems();
        StringBuilder order = new StringBuilder();
        for (FileItem item : items) {
            order.append(item.getName()).append('=').append(item.length()).append(' ');
        }
        // Folders and files share one order, and the empty folder, at 0, comes last.
        assertEquals("music=8000 movie.mp4=7000 notes.txt=100 empty=0 ", order.toString());
    }
}

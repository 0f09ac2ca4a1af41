/*
 * Checks that RemnantItem reads a comma-separated definition line: a label, a folder relative to
 * each storage root, and then package names. The folder is placed under each given root that
 * exists, and computeSize adds up the files that are really there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemnantItemTest {

    @Test
    public void definitionLineGivesLabelFoldersPackagesAndTheSizeOfWhatExists() throws Exception {
        File phone = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        File card = RuntimeEnvironment.getTempDirectory().create("extSdCard").toFile();
        File missing = new File(card, "unmounted");
        new File(phone, "tencent/MobileQQ/log").mkdirs();
        Files.write(new File(phone, "tencent/MobileQQ/log/a.log").toPath(), new byte[1200]);
        Files.write(new File(phone, "tencent/MobileQQ/head.png").toPath(), new byte[300]);

        // Of the roots, phone and card exist while missing and null do not, so the paths hold
        // phone and card even though card has no tencent folder.
        RemnantItem item = new RemnantItem("QQ,tencent/MobileQQ,com.tencent.mobileqq,com.tencent.qqlite",
                phone, card, missing, null);
        assertEquals("QQ", item.getLabel());
        assertEquals("tencent/MobileQQ", item.getPath());
        assertEquals("[" + phone + "/tencent/MobileQQ, " + card + "/tencent/MobileQQ]", item.getPaths().toString());
        assertEquals("[com.tencent.mobileqq, com.tencent.qqlite]", item.getPackageNames().toString());
        // 1200 for the nested log/a.log + 300 for head.png = 1500; the card path adds nothing.
        assertEquals(1500, item.computeSize());

        // An empty line gives a null label and no paths, without throwing.
        RemnantItem blank = new RemnantItem("", phone);
        assertNull(blank.getLabel());
        assertEquals(0, blank.getPathCount());
    }
}

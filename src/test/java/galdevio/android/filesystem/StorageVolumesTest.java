/*
 * Tests StorageVolumes, which reports the primary external storage, a removable card and the data
 * partition with their sizes. mount() writes a mount table and points the optimizer.mounts
 * property at it before the volumes are read, and ShadowStatFs supplies block counts for each
 * path. The first test finds the card from a vold mount and checks the figures; the second lists
 * no such mount and expects an unavailable card.
 */
package galdevio.android.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import galdevio.app.Services;

@RunWith(RobolectricTestRunner.class)
public class StorageVolumesTest {

    /**
     * The property as it stood before the test, put back after it.
     */
    private final String mounts = System.getProperty("optimizer.mounts");

    @After
    public void restoreMounts() {
        System.setProperty("optimizer.mounts", mounts);
    }

    /** The phone starts with this mount table. */
    private static void mount(String... lines) throws Exception {
        File table = RuntimeEnvironment.getTempDirectory().create("phone").resolve("mounts").toFile();
        Files.write(table.toPath(), String.join("\n", lines).getBytes());
        System.setProperty("optimizer.mounts", table.getPath());
        Services.reset();
    }

    @Test
    public void volumesGiveTheirFigures() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        File card = RuntimeEnvironment.getTempDirectory().create("extSdCard").toFile();
        // Arguments are total, free and available blocks; ShadowStatFs counts 4096-byte blocks.
        ShadowStatFs.registerStats(external, 1000, 250, 200);
        ShadowStatFs.registerStats(card, 400, 300, 300);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1500);
        mount("rootfs / rootfs ro 0 0",
                "/dev/block/dm-0 /system ext4 ro 0 0",
                "/dev/block/loop3 /apex/com.android.tzdata ext4 ro 0 0",
                "/dev/block/vold/179:65 " + card + " vfat rw 0 0");

        StorageVolumes primary = StorageVolumes.getExternalStorage();
        assertTrue(primary.isAvailable());
        assertEquals(external.getAbsolutePath(), primary.getPath());
        StorageVolumes.StorageStats stats = primary.getStats();
        // Used is total minus free: 1000 - 250 = 750 blocks.
        assertEquals(1000L * 4096, stats.getTotal());
        assertEquals(250L * 4096, stats.getFree());
        assertEquals(750L * 4096, stats.getUsed());
        // Sizes are shown in units of 1000: 1000 * 4096 = 4096000 bytes gives 4.10 MB, 750 * 4096
        // = 3072000 gives 3.07 MB, and 250 * 4096 = 1024000 gives 1.02 MB.
        assertEquals("4.10 MB", stats.formatTotal(context));
        assertEquals("3.07 MB", stats.formatUsed(context));
        assertEquals("1.02 MB", stats.formatFree(context));

        StorageVolumes removable = StorageVolumes.getMoveableStorage();
        assertTrue(removable.isAvailable());
        assertEquals(card.getAbsolutePath(), removable.getPath());
        // The card has 400 blocks with 300 free, so 100 are used.
        assertEquals(100L * 4096, removable.getStats().getUsed());

        StorageVolumes data = StorageVolumes.getDataStorage();
        assertTrue(data.isAvailable());
        // 2000 - 1500 leaves 500 used blocks on the data partition.
        assertEquals(500L * 4096, data.getStats().getUsed());
    }

    @Test
    public void noCardWithoutARemovableMount() throws Exception {
        mount("rootfs / rootfs ro 0 0",
                "tmpfs /dev tmpfs rw 0 0",
                "/dev/block/dm-0 /system ext4 ro 0 0",
                "/dev/block/mmcblk0p30 /cache ext4 rw 0 0",
                "/dev/block/dm-2 " + Environment.getDataDirectory() + " ext4 rw 0 0",
                "/dev/block/vold/public:179,1 /mnt/asec/app-1 vfat ro 0 0");
        // None of the listed mounts counts as removable, so the card is unavailable, with no path,
        // a zero total and no directory for its storage type.
        StorageVolumes removable = StorageVolumes.getMoveableStorage();
        assertFalse(removable.isAvailable());
        assertNull(removable.getPath());
        assertEquals(0, removable.getStats().getTotal());
        assertNull(StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
    }
}

/*
 * Checks the storage page of the main screen under Robolectric. setUp lays out files on the
 * shadowed external storage, with a card directory nested inside it. It also registers block
 * counts for both volumes, writes a one-line mounts table naming the card and builds a tab host
 * whose only page is the storage page. The card helper joins each DiskView's labels, its four
 * entry sizes and its chart's segments into one string, so a single comparison covers a whole
 * volume. The other tests click the disk button, the chart and the entries, then read back
 * visibility and the started intents, in order.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.galdevio.ui.AbsTabPageActivity;
import com.lenovo.optimizer.media.DiskUsageActivity;
import com.lenovo.optimizer.media.PercentageBarChart;
import com.lenovo.optimizer.media.view.DiskView;

import galdevio.app.Services;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MemoryAnalysisTest {

    /** The main screen's tab host, with the storage tab as its page. */
    public static final class Tabs extends AbsTabPageActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.app_manager_main;
        }

        @Override
        protected void initTabPages(TabPageHolder holder) {
            holder.addTab(findViewById(R.id.tab_btn_user_app), new MemoryAnalysis(this));
        }
    }

    /**
     * Holds the property's value from before the test, because setUp points the property at a
     * temporary mounts table and tearDown puts this value back.
     */
    private final String mounts = System.getProperty("optimizer.mounts");
    private final Context context = RuntimeEnvironment.getApplication();
    private File phone, card;
    private Tabs tabs;

    /** The phone's storage holds music, photos, videos and a document, and a card (mounted inside it) a photo. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = Environment.getExternalStorageDirectory();
        // The card lies under the phone's directory, so its photo must not count toward the
        // phone's photos; the first test checks exactly that.
        card = new File(phone, "external_sd");
        store(phone, "Music/song.mp3", 30000);
        store(phone, "DCIM/Camera/a.jpg", 50000);
        store(phone, "Movies/clip.mp4", 70000);
        store(phone, "Movies/show.flv", 10000);
        store(phone, "Download/doc.pdf", 1000);
        store(card, "DCIM/b.jpg", 20000);
        // ShadowStatFs uses 4096-byte blocks. The phone has 1000 blocks (4096000 bytes) with 500
        // available (2048000), and the card has 500 blocks (2048000) with 300 available (1228800).
        // The free figures shown come from the available counts, not from the free count of 600.
        ShadowStatFs.registerStats(phone, 1000, 600, 500);
        ShadowStatFs.registerStats(card, 500, 300, 300);
        File table = RuntimeEnvironment.getTempDirectory().create("phone").resolve("mounts").toFile();
        // Writes a single mounts line that gives the card's path as a vfat volume, so the page
        // finds the card as a second volume.
        Files.write(table.toPath(), ("/dev/block/vold/179:65 " + card + " vfat rw 0 0").getBytes());
        System.setProperty("optimizer.mounts", table.getPath());
        Services.reset();
        tabs = Robolectric.buildActivity(Tabs.class).setup().get();
    }

    @After
    public void tearDown() {
        System.setProperty("optimizer.mounts", mounts);
        Services.reset();
    }

    private String size(long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The card's title, its entries' sizes (music, photos, videos, files) and its chart's parts in thousandths. */
    private static String card(DiskView disk) {
        List<Long> parts = new ArrayList<Long>();
        Object chart = disk.findViewById(R.id.percentage_bar_chart111);
        // Reads the chart's private segments field by reflection and rounds each fraction to
        // thousandths; for example, 0.5 becomes 500.
        for (PercentageBarChart.Segment segment : ReflectionHelpers.<Collection<PercentageBarChart.Segment>>getField(chart, "segments"))
            parts.add(Math.round(segment.percentage * 1000.0));
        return text(disk, R.id.sdcard_name) + ": " + text(disk, R.id.sdcard_size) + "; "
                + text(disk.getMusicEntry(), R.id.size) + ", " + text(disk.getPhotoEntry(), R.id.size) + ", "
                + text(disk.getVideoEntry(), R.id.size) + ", " + text(disk.getFileEntry(), R.id.size) + "; " + parts;
    }

    @Test
    public void eachVolumeShowsItsSizesByKind() {
        // Phone chart, in segment order photos, music, videos, other used, free. 50000/4096000
        // rounds to 12, 30000 to 7 and 80000 to 20. The used 2048000 less 160000 of media,
        // 1888000, gives 461, and the 2048000 available gives 500.
        DiskView phoneDisk = (DiskView) tabs.findViewById(R.id.sd1);
        // the phone's media without the card's; its videos with the .flv file; its files are all it uses
        assertEquals("Phone storage: Total " + size(4096000) + ", free " + size(2048000) + "; " + size(30000) + ", "
                + size(50000) + ", " + size(80000) + ", " + size(2048000) + "; [12, 7, 20, 461, 500]", card(phoneDisk));
        // Card: used space is (500 - 300) blocks × 4096 = 819200. Its one 20000-byte photo is 10
        // thousandths of 2048000, the rest of the used space is 390, and the available 1228800 is
        // 600.
        assertEquals("SD card: Total " + size(2048000) + ", free " + size(1228800) + "; " + size(0) + ", "
                + size(20000) + ", " + size(0) + ", " + size(819200) + "; [10, 0, 0, 390, 600]",
                card((DiskView) tabs.findViewById(R.id.sd2)));
        // With the card found as a second volume, the no-card notice stays hidden.
        assertEquals(View.GONE, tabs.findViewById(R.id.nosdcard).getVisibility());
    }

    @Test
    public void aCardsListOpensAndCloses() {
        DiskView phoneDisk = (DiskView) tabs.findViewById(R.id.sd1);
        // The entry list starts hidden; the disk button opens it and a click on the chart closes
        // it again.
        assertEquals(View.GONE, phoneDisk.getItemView().getVisibility());
        phoneDisk.findViewById(R.id.diskbutton).performClick();
        assertEquals(View.VISIBLE, phoneDisk.getItemView().getVisibility());
        phoneDisk.findViewById(R.id.percentage_bar_chart111).performClick();
        assertEquals(View.GONE, phoneDisk.getItemView().getVisibility());
    }

    @Test
    public void entriesOpenTheFileManagerTabOrDiskUsage() {
        DiskView phoneDisk = (DiskView) tabs.findViewById(R.id.sd1);
        phoneDisk.getPhotoEntry().performClick();
        // getNextStartedActivity removes each intent as it reads it, so every click below is
        // checked against its own intent.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("photo", started.getStringExtra("type"));
        // diskpath carries only the phone's path, not the card nested under it.
        assertEquals("[" + phone.getAbsolutePath() + "]", started.getStringArrayListExtra("diskpath").toString());

        phoneDisk.getMusicEntry().performClick();
        assertEquals("audio", shadowOf(tabs).getNextStartedActivity().getStringExtra("type"));
        phoneDisk.getFileEntry().performClick();
        started = shadowOf(tabs).getNextStartedActivity();
        // The file entry leads to the disk usage screen instead, with no type extra.
        assertEquals(DiskUsageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(null, started.getStringExtra("type"));

        ((DiskView) tabs.findViewById(R.id.sd2)).getVideoEntry().performClick();
        started = shadowOf(tabs).getNextStartedActivity();
        assertEquals("video", started.getStringExtra("type"));
        // The card's entries pass the card's own path.
        assertEquals("[" + card.getAbsolutePath() + "]", started.getStringArrayListExtra("diskpath").toString());
    }
}

/*
 * Opens the disk usage screen on a fake external storage holding big/a.bin (4000 bytes),
 * big/sub/b.bin (1000) and small.txt (500), then checks its rows, browsing and deletion. Each row
 * shows a name, a size and a share of the folder it is in, except at the top level, where shares
 * are of the volume's capacity. Inside a folder the first row leads back up. The list is read by
 * building every row view fresh from the adapter.
 */
package com.lenovo.optimizer.media;

import static com.lenovo.optimizer.TestPhone.store;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import galdevio.app.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DiskUsageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File phone;
    private DiskUsageActivity screen;
    private ListView list;

    /** The phone's storage holds a folder big (a.bin, sub/b.bin) and small.txt; the screen shows it. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone = Environment.getExternalStorageDirectory();
        store(phone, "big/a.bin", 4000);
        store(phone, "big/sub/b.bin", 1000);
        store(phone, "small.txt", 500);
        // 1000 blocks in all, 600 free and 500 available; at 4096 bytes a block the summary reads
        // available 2048000 of 4096000, free 2457600.
        ShadowStatFs.registerStats(phone, 1000, 600, 500);
        Services.reset();
        Intent intent = new Intent(context, DiskUsageActivity.class)
                .putStringArrayListExtra("diskpath", new ArrayList<String>(Collections.singletonList(phone.getPath())));
        screen = Robolectric.buildActivity(DiskUsageActivity.class, intent).setup().get();
        list = (ListView) screen.findViewById(R.id.list);
        // The adapter is set only once the scan has finished, so wait for it.
        until(() -> list.getAdapter() != null);
    }

    private String size(long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row: the name, then its size and share of the folder it is in; the back row has its label only. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            rows.add(text(row, R.id.txt_diskusage_name) + (row.findViewById(R.id.txt_diskusage_size).getVisibility() == View.VISIBLE
                    ? " " + text(row, R.id.txt_diskusage_size) + " " + text(row, R.id.txt_diskusage_content) : ""));
        }
        return rows;
    }

    @Test
    public void foldersAndFilesBySizeAndBrowsing() {
        assertEquals("Available " + size(2048000) + " of " + size(4096000) + ", free " + size(2457600),
                text(screen.getWindow().getDecorView(), R.id.top_summary));
        // the top level's shares are of the volume's capacity
        assertEquals("[big " + size(5000) + " 0.12%, small.txt " + size(500) + " 0.01%]", rows().toString());
        list.performItemClick(null, 0, 0);
        // Inside big the shares are of the folder: 4000/5000 = 80% and 1000/5000 = 20%; row 0
        // leads back, so sub is row 2.
        assertEquals("[Up one folder, a.bin " + size(4000) + " 80%, sub " + size(1000) + " 20%]", rows().toString());
        list.performItemClick(null, 2, 2);
        assertEquals("[Up one folder, b.bin " + size(1000) + " 100%]", rows().toString());
        list.performItemClick(null, 0, 0);
        assertEquals("[Up one folder, a.bin " + size(4000) + " 80%, sub " + size(1000) + " 20%]", rows().toString());
        // Back goes up a folder first and finishes the screen only from the top level.
        screen.onBackPressed();
        assertEquals("[big " + size(5000) + " 0.12%, small.txt " + size(500) + " 0.01%]", rows().toString());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private void deleteChecked() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_btn_layout).getVisibility());
        screen.findViewById(R.id.delete_btn).performClick();
        // The delete bar hides again once the deletion is done, so wait for that.
        until(() -> screen.findViewById(R.id.delete_btn_layout).getVisibility() == View.GONE, 50);
    }

    @Test
    public void checkedFilesAndFoldersAreDeleted() {
        list.performItemClick(null, 0, 0);
        // Checks sub inside big; the delete button then counts one item.
        row(2).findViewById(R.id.ckb_diskusage_checked).performClick();
        rows();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete (1)", text(screen.getWindow().getDecorView(), R.id.delete_btn));
        deleteChecked();
        assertFalse(new File(phone, "big/sub").exists());
        // With sub gone, a.bin is all of big; at the top level big shrinks to 4000 bytes,
        // 4000/4096000 about 0.098%, shown as 0.1%.
        assertEquals("[Up one folder, a.bin " + size(4000) + " 100%]", rows().toString());
        screen.onBackPressed();
        assertEquals("[big " + size(4000) + " 0.1%, small.txt " + size(500) + " 0.01%]", rows().toString());

        // with a row checked, a tap on a folder checks it instead of opening it
        row(1).findViewById(R.id.ckb_diskusage_checked).performClick();
        rows();
        list.performItemClick(null, 0, 0);
        rows();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete (2)", text(screen.getWindow().getDecorView(), R.id.delete_btn));
        deleteChecked();
        // Deleting big and small.txt empties both the list and the storage folder.
        assertEquals("[]", rows().toString());
        assertEquals(0, phone.list().length);
    }
}

/*
 * Robolectric tests for the file manager's photo, music and video pages, which sit on tabs 0, 1
 * and 2 of a tab host kept in step with a view pager. setUp mounts external storage and writes
 * files of known sizes; open() starts the activity on one kind with the storage root as its only
 * disk, waits for the list's adapter and returns the pager page holding that list and its bottom
 * bar. Tests then check items by click or through the select-all box, read the bar's total,
 * checked size and delete count through bar(), confirm deletion in a dialog, and check both the
 * files and the media tables. Sizes are formatted with Formatter so the expected strings match the
 * screen.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.store;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    /**
     * Taken when the test instance is built; every test uses the same application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The root of the external storage; files are written under it, and rows() strips this prefix
     * from media paths.
     */
    private File phone;
    /**
     * Set by open(), so a test must call open() before using it.
     */
    private FileManagerActivity screen;

    /** The phone's storage holds photos in two folders, music, videos (one .flv) and a document. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage is marked mounted before its directory is used.
        phone = Environment.getExternalStorageDirectory();
        // The byte counts drive every expected total: photos 17000 (Pictures 9000, DCIM 8000),
        // music 8000, videos 39000.
        store(phone, "DCIM/a.jpg", 5000);
        store(phone, "DCIM/b.jpg", 3000);
        store(phone, "Pictures/c.png", 9000);
        store(phone, "Music/x.mp3", 2000);
        store(phone, "Music/y.mp3", 6000);
        store(phone, "Movies/m.mp4", 7000);
        store(phone, "Movies/n.mp4", 20000);
        store(phone, "Movies/s.flv", 12000);
        store(phone, "Download/doc.pdf", 100);
        Services.reset();
    }

    /** The file manager opened on the kind's tab for the phone's storage; gives the page of the list with the id. */
    private View open(String type, int listId) {
        // The activity reads the kind from "type" and its storage roots from the "diskpath" string
        // list, here only the phone's root.
        Intent intent = new Intent(context, FileManagerActivity.class).putExtra("type", type)
                .putStringArrayListExtra("diskpath", new ArrayList<String>(Collections.singletonList(phone.getPath())));
        screen = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        View list = screen.findViewById(listId);
        // The photo page uses an ExpandableListView and the others a ListView, so each is waited
        // on through its own adapter getter.
        until(() -> list instanceof ExpandableListView ? ((ExpandableListView) list).getExpandableListAdapter() != null
                : ((ListView) list).getAdapter() != null);
        View page = list;
        // Climbs from the list to the pager's direct child, the page that also holds the bottom
        // bar and the buttons.
        while (!(page.getParent() instanceof ViewPager))
            page = (View) page.getParent();
        return page;
    }

    private String size(long bytes) {
        // The screen's own formatting of a byte count, so expectations follow whatever units and
        // locale the formatter uses.
        return Formatter.formatFileSize(context, bytes);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The bottom bar: total, checked size, delete button. */
    private static String bar(View page) {
        // Robolectric's TextSwitcher writes each new text into its second view
        TextView checked = (TextView) ((TextSwitcher) page.findViewById(R.id.bottom_bar_text_right)).getChildAt(1);
        // Reads as "Total <size> | <checked size> | Delete (<count>)".
        return text(page, R.id.bottom_bar_text_left) + " | " + checked.getText() + " | " + text(page, R.id.btn_delete);
    }

    private static void tapCheckAll(View page) {
        // The select-all box is driven with a touch release at 0,0 rather than a click.
        page.findViewById(R.id.checkbox_select_all).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String toast() {
        // Running the main looper's pending work first lets a toast posted during the click be
        // shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(ShadowToast.getLatestToast().getView(), R.id.text);
    }

    private static void confirm() {
        // btn_left is the confirming button of the screen's dialogs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
    }

    /** The paths of the media table's rows. */
    private List<String> rows(Uri table) {
        List<String> rows = new ArrayList<String>();
        // Rows are sorted by path, so the order is stable.
        Cursor cursor = context.getContentResolver().query(table, new String[] { "_data" }, null, null, "_data");
        while (cursor.moveToNext())
            rows.add(cursor.getString(0).substring(phone.getPath().length() + 1));
        cursor.close();
        return rows;
    }

    /** The folders' titles, and the thumbnail of the photo in the folder at the index. */
    private static List<String> groups(ExpandableListView list) {
        List<String> groups = new ArrayList<String>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            groups.add(text(adapter.getGroupView(i, true, null, list), R.id.groupto));
        return groups;
    }

    private static View photo(ExpandableListView list, int group, int index) {
        // Photos sit three to a row, so index 4 is child row 1, column 1.
        ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getChildView(group, index / 3, false, null, list);
        return row.getChildAt(index % 3);
    }

    @Test
    public void photosByFolderAreCheckedOneByOneOrAll() {
        View page = open("photo", R.id.home_expandableListView);
        TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("File manager", text(screen.getWindow().getDecorView(), R.id.title_bar_title));
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.home_expandableListView);
        // Folders come largest first: Pictures at 9000 before DCIM at 5000 + 3000 = 8000.
        assertEquals("[Pictures (" + size(9000) + "), DCIM (" + size(8000) + ")]", groups(list).toString());
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        assertEquals("Total " + size(17000) + " | " + size(0) + " | Delete (0)", bar(page));

        page.findViewById(R.id.btn_delete).performClick();
        assertEquals("Check the photos to delete first", toast());

        // Group 1's first photo is DCIM's a.jpg, so 5000 bytes and one item are checked.
        photo(list, 1, 0).performClick();
        assertEquals(View.VISIBLE, photo(list, 1, 0).findViewById(R.id.item_check).getVisibility());
        assertEquals("Total " + size(17000) + " | " + size(5000) + " | Delete (1)", bar(page));
        // The first tap checks all three photos (17000); the second unchecks them all.
        tapCheckAll(page);
        assertEquals("Total " + size(17000) + " | " + size(17000) + " | Delete (3)", bar(page));
        tapCheckAll(page);
        assertEquals("Total " + size(17000) + " | " + size(0) + " | Delete (0)", bar(page));

        // the tabs and the pager go together
        tabs.setCurrentTab(2);
        // Switching tabs moves the pager, and moving the pager switches the tab.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void checkedPhotosAreDeletedAfterConfirming() {
        View page = open("photo", R.id.home_expandableListView);
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.home_expandableListView);
        // Group 0's only photo is Pictures/c.png.
        photo(list, 0, 0).performClick();
        page.findViewById(R.id.btn_delete).performClick();
        // The dialog counts the checked photos.
        assertEquals("Delete the 1 checked photos?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_factory_msg));
        confirm();
        assertFalse(new File(phone, "Pictures/c.png").exists());
        // The deletion removes the file and its media row, so only the two DCIM rows remain.
        assertEquals("[DCIM/a.jpg, DCIM/b.jpg]", rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).toString());
        assertEquals("[DCIM (" + size(8000) + ")]", groups(list).toString());
        assertEquals("Total " + size(8000) + " | " + size(0) + " | Delete (0)", bar(page));

        // all that is left is checked, and the box stays checked
        tapCheckAll(page);
        // Building a row again, after select-all, must leave the select-all box checked.
        photo(list, 0, 0);
        assertTrue(((android.widget.CheckBox) page.findViewById(R.id.checkbox_select_all)).isChecked());
        page.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("[]", rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).toString());
        // With every photo gone, the page shows its empty view.
        assertEquals(View.VISIBLE, page.findViewById(R.id.emptyView).getVisibility());
    }

    /** The rows of a video or audio page: title, length, size, checked. */
    private static List<String> items(View page, int listId) {
        ListView list = (ListView) page.findViewById(listId);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads as "name length size", with " checked" appended when its box is
            // checked.
            items.add(text(row, R.id.grid_video_name) + " " + text(row, R.id.grid_video_time) + " " + text(row, R.id.grid_video_size)
                    + (((android.widget.CheckBox) row.findViewById(R.id.checkbox_selected)).isChecked() ? " checked" : ""));
        }
        return items;
    }

    @Test
    public void videosLargestFirstAreDeletedAfterConfirming() {
        View page = open("video", R.id.video_list);
        assertEquals(2, ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTab());
        // Videos are listed largest first; the .flv's length shows as not known, and the other two
        // show 0".
        assertEquals("[n 0\" " + size(20000) + ", s not known " + size(12000) + ", m 0\" " + size(7000) + "]",
                items(page, R.id.video_list).toString());
        assertEquals("Total " + size(39000) + " | " + size(0) + " | Delete (0)", bar(page));
        page.findViewById(R.id.btn_delete).performClick();
        assertEquals("Check the videos to delete first", toast());

        ListView list = (ListView) page.findViewById(R.id.video_list);
        // Position 0 is the largest video, n.mp4, so 20000 bytes are checked.
        list.performItemClick(null, 0, 0);
        assertEquals("Total " + size(39000) + " | " + size(20000) + " | Delete (1)", bar(page));
        page.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertFalse(new File(phone, "Movies/n.mp4").exists());
        // Only m.mp4 remains in the video table; the .flv is still listed on the page and counted
        // in the total, 12000 + 7000 = 19000.
        assertEquals("[Movies/m.mp4]", rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).toString());
        assertEquals("[s not known " + size(12000) + ", m 0\" " + size(7000) + "]", items(page, R.id.video_list).toString());
        assertEquals("Total " + size(19000) + " | " + size(0) + " | Delete (0)", bar(page));
    }

    @Test
    public void musicIsCheckedAndDeletedAfterConfirming() {
        View page = open("audio", R.id.audio_list);
        // The audio page is tab 1.
        assertEquals(1, ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals("[y 0\" " + size(6000) + ", x 0\" " + size(2000) + "]", items(page, R.id.audio_list).toString());
        page.findViewById(R.id.btn_delete).performClick();
        assertEquals("Check the songs to delete first", toast());

        ((ListView) page.findViewById(R.id.audio_list)).performItemClick(null, 1, 1);
        assertEquals("Total " + size(8000) + " | " + size(2000) + " | Delete (1)", bar(page));
        // With one song checked, the tap checks both, 6000 + 2000 = 8000.
        tapCheckAll(page);
        assertEquals("[y 0\" " + size(6000) + " checked, x 0\" " + size(2000) + " checked]", items(page, R.id.audio_list).toString());
        assertEquals("Total " + size(8000) + " | " + size(8000) + " | Delete (2)", bar(page));
        page.findViewById(R.id.btn_delete).performClick();
        assertEquals("Delete the 2 checked songs?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_factory_msg));
        confirm();
        // Both songs are removed from the Music folder and from the audio table, and the page
        // shows its no-audio view.
        assertFalse(new File(phone, "Music").list().length > 0);
        assertEquals("[]", rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.noaudio).getVisibility());
    }
}

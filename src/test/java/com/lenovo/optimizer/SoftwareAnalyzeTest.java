/*
 * Runs the software analysis screen against a phone with two system apps, one disabled user app
 * and a data partition of known size. It waits for the scan to finish and checks the list the scan
 * leaves. rows renders every adapter row as one line of text, so the whole list is compared at
 * once. A click on the frozen-apps row and one on the back button then check where each leads.
 */
package com.lenovo.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import galdevio.app.Services;
import galdevio.app.Wait;

@RunWith(RobolectricTestRunner.class)
public class SoftwareAnalyzeTest {

    /** Each row: a header's title, or an item's title (manual items) and summary. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.txt_sysclear_system_name);
            TextSwitcher summary = (TextSwitcher) row.findViewById(R.id.txt_sysclear_system_content);
            // Headers show only a title, the storage row shows only a summary, and manual items
            // show both, joined by a colon.
            if (title.getVisibility() == View.VISIBLE)
                rows.append(title.getText()).append(summary.getVisibility() == View.VISIBLE ? ": " : "");
            // Robolectric's ViewAnimator keeps a displayed index of its own: TextSwitcher writes each text into its second view
            if (summary.getVisibility() == View.VISIBLE)
                rows.append(((TextView) summary.getChildAt(1)).getText());
            rows.append("\n");
        }
        return rows.toString();
    }

    @Test
    public void theStorageAndFrozenAppsItemsScanAndShowTheirResults() {
        Context context = RuntimeEnvironment.getApplication();
        TestPhone.install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);
        TestPhone.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        TestPhone.install("com.example.game", "Game", 0);
        // Disabling the game makes it the one frozen app counted below.
        context.getPackageManager().setApplicationEnabledSetting("com.example.game",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // 2000 blocks of 4096 bytes with 1500 free; the storage row shows the total, 8192000
        // bytes, not the free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1500);
        Services.reset();

        SoftwareAnalyze screen = Robolectric.setupActivity(SoftwareAnalyze.class);
        Button back = (Button) screen.findViewById(R.id.sysclear_btn_clear);
        // Wait.until polls until the button reads Back, the sign that the scan has finished.
        Wait.until(() -> back.getVisibility() == View.VISIBLE && back.getText().toString().equals("Back"));
        assertEquals("Scan finished", ((TextView) screen.findViewById(R.id.status_tips)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.sysclear_btn_cancel).getVisibility());
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertEquals("Optimized at once\n2 system apps, phone storage " + Formatter.formatFileSize(context, 2000L * 4096)
                + "\nOptimize by hand\nFrozen apps: 1 apps are frozen\n", rows(list));

        // Position 3 is the frozen-apps row: header, storage row, header, then this row.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(AppManagerFrozenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        back.performClick();
        assertTrue(screen.isFinishing());
    }
}

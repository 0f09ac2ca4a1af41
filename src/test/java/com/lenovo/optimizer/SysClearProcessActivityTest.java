/*
 * Checks the running-process screen and its white-list screen against processes staged in
 * Robolectric's ActivityManager shadow, with their memory set through PhoneProcesses. The process
 * screen groups processes by package and leaves the app itself and com.android.phone out. It
 * checks every app not on the RunningProcess white list and sums the checked memory in the bottom
 * bar. Toggling a check box writes the white list through WhiteListDatabase, which the tests read
 * back with isProtected, and a pause and resume rescans. setUp resets Services and writes the
 * meminfo file behind the "Used" figure, and tearDown clears its property.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.install;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lenovo.optimizer.database.WhiteListDatabase;
import com.lenovo.optimizer.database.WhiteListTable.WhiteListColumn;

import galdevio.app.Services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.PhoneProcesses;
import unnamed.XmlDatabaseDefinition;

@RunWith(RobolectricTestRunner.class)
public class SysClearProcessActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        context = RuntimeEnvironment.getApplication();
        TestPhone.meminfo();
    }

    @After
    public void tearDown() {
        System.clearProperty("optimizer.meminfo");
    }

    private static RunningAppProcessInfo process(int pid, String name, String pkg, int kilobytes) {
        // The kB figure is stored per pid for the screen to read; the info lists the one package
        // the process belongs to.
        PhoneProcesses.setMemory(pid, kilobytes);
        return new RunningAppProcessInfo(name, pid, new String[] { pkg });
    }

    /** Each row's name, memory and check box, and the bottom bar. */
    private static String screen(SysClearProcessActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows come out in the adapter's order, one line each as "name, content [x]" or "[ ]".
            rows.append(((TextView) row.findViewById(R.id.txt_sysclear_system_name)).getText()).append(", ")
                    .append(((TextView) row.findViewById(R.id.txt_sysclear_system_content)).getText())
                    .append(((CheckBox) row.findViewById(R.id.ckb_sysclear_system_checked)).isChecked() ? " [x]\n" : " [ ]\n");
        }
        // Robolectric's ViewAnimator keeps a displayed index of its own: TextSwitcher writes each text into its second view
        TextSwitcher total = (TextSwitcher) activity.findViewById(R.id.bottom_bar_text_right);
        // The left text is used memory, the middle the checked total and the right the clear
        // button with its count, e.g. "Used: 1.23 GB (60%) | 36.86 MB | Clean (2)".
        return rows + ((TextView) activity.findViewById(R.id.bottom_bar_text_left)).getText().toString() + " | "
                + ((TextView) total.getChildAt(1)).getText() + " | "
                + ((Button) activity.findViewById(R.id.sysclear_btn_clear)).getText();
    }

    private static void click(SysClearProcessActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Clicks the check box inside a freshly built row view; the box's own click is what
        // changes the white list.
        list.getAdapter().getView(row, null, list).findViewById(R.id.ckb_sysclear_system_checked).performClick();
    }

    private boolean isProtected(String pkg) {
        // A new database object per call reads the stored RunningProcess state for the package.
        return new WhiteListDatabase(context, new XmlDatabaseDefinition(context)).isEnabled(pkg, WhiteListColumn.RunningProcess);
    }

    private static String toast() {
        // The toast text is read from R.id.text inside the toast's view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void processesPerAppAreCheckedUnlessProtectedAndTheCheckedOnesAreKilled() {
        install("com.example.mail", "Mail", 0);
        install("com.example.maps", "Maps", 0);
        install("com.example.music", "Music", 0);
        // Music starts protected, so its row is listed but unchecked.
        new WhiteListDatabase(context, new XmlDatabaseDefinition(context)).enable("com.example.music", WhiteListColumn.RunningProcess);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Pids 101, 102 and 105 all belong to com.example.mail, and 104 has its own process name
        // but package com.example.music; 106 is this app and 107 com.android.phone, and neither
        // gets a row.
        shadowOf(am).setProcesses(Arrays.asList(process(101, "com.example.mail", "com.example.mail", 10000),
                process(102, "com.example.mail:sync", "com.example.mail", 5000),
                process(103, "com.example.maps", "com.example.maps", 20000),
                process(104, "com.example.player", "com.example.music", 3000),
                process(105, "com.example.mail:push", "com.example.mail", 1000),
                process(106, context.getPackageName(), context.getPackageName(), 7000),
                process(107, "com.android.phone", "com.android.phone", 7000)));

        ActivityController<SysClearProcessActivity> controller = Robolectric.buildActivity(SysClearProcessActivity.class).setup();
        final SysClearProcessActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Three rows, one per listed package: Mail sums 10000 + 5000 + 1000 = 16000 kB, shown as
        // 16.38 MB (× 1024, units of 1000).
        until(() -> list.getAdapter().getCount() == 3);
        // 36.86 MB is Maps' 20000 kB plus Mail's 16000 kB; 1.23 GB and 60% match 2000000 kB total
        // less 500000 kB free and 300000 kB cached.
        assertEquals("Maps, Memory: 20.48 MB [x]\nMail, Memory: 16.38 MB [x]\nMusic, Memory: 3.07 MB [ ]\n"
                + "Used: 1.23 GB (60%) | 36.86 MB | Clean (2)", screen(activity));

        // unchecking protects the app, and a new scan keeps it unchecked
        click(activity, 1);
        // The toast names the app's label, not its package.
        assertEquals("Mail is protected", toast());
        assertTrue(isProtected("com.example.mail"));
        String mailProtected = "Maps, Memory: 20.48 MB [x]\nMail, Memory: 16.38 MB [ ]\nMusic, Memory: 3.07 MB [ ]\n"
                + "Used: 1.23 GB (60%) | 20.48 MB | Clean (1)";
        assertEquals(mailProtected, screen(activity));
        // Pausing and resuming scans again, and the wait lets that scan refill the list before the
        // check.
        controller.pause().resume();
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals(mailProtected, screen(activity));

        // checking a protected app takes it off the white list and counts it once
        click(activity, 2);
        assertFalse(isProtected("com.example.music"));
        // Music's 3000 kB joins Maps' 20000 kB for 23.55 MB, and the count goes back to 2.
        assertEquals("Maps, Memory: 20.48 MB [x]\nMail, Memory: 16.38 MB [ ]\nMusic, Memory: 3.07 MB [x]\n"
                + "Used: 1.23 GB (60%) | 23.55 MB | Clean (2)", screen(activity));
        activity.findViewById(R.id.sysclear_btn_clear).performClick();
        // Advances the main looper by two seconds so work the clear posts to the main thread,
        // including its toast, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("23.55 MB of memory freed", toast());
        // Maps and Music leave the list, and used memory falls by their 23000 kB to 1.21 GB (58%).
        assertEquals("Mail, Memory: 16.38 MB [ ]\nUsed: 1.21 GB (58%) | 0 B | Clean (0)", screen(activity));
        List<Integer> running = new ArrayList<Integer>();
        for (RunningAppProcessInfo process : am.getRunningAppProcesses())
            running.add(process.pid);
        // Only pids 103 and 104 were killed; Mail's three processes, this app and
        // com.android.phone still run.
        assertEquals(Arrays.asList(101, 102, 105, 106, 107), running);

        activity.findViewById(R.id.sysclear_btn_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing checked, the clear only warns.
        assertEquals("Nothing is checked", toast());
    }

    @Test
    public void whiteListShowsProtectedAppsFirstAndATapTogglesProtection() {
        install("com.example.beta", "Beta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.example.gamma", "Gamma", 0);
        install("com.android.phone", "Phone", 0);
        new WhiteListDatabase(context, new XmlDatabaseDefinition(context)).enable("com.example.gamma", WhiteListColumn.RunningProcess);
        SysClearProcessWhiteListActivity activity = Robolectric.setupActivity(SysClearProcessWhiteListActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Waits for the list to get its adapter before reading rows.
        until(() -> list.getAdapter() != null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CharSequence name = ((TextView) row.findViewById(R.id.name)).getText();
            // Keeps only the four staged names and ignores other listed packages; Phone passes
            // this filter yet is absent from the expected rows, so the screen leaves
            // com.android.phone out.
            if ("Alpha Beta Gamma Phone".contains(name))
                rows.append(name).append(((CheckBox) row.findViewById(R.id.checked)).isChecked() ? " [x]\n" : " [ ]\n");
        }
        // Protected Gamma comes first and checked, then the rest by label, Alpha before Beta
        // although Beta was installed first.
        assertEquals("Gamma [x]\nAlpha [ ]\nBeta [ ]\n", rows.toString());

        // Position 1 is Alpha; a tap on the row itself turns protection on.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(isProtected("com.example.alpha"));
        assertEquals("Alpha is protected", toast());
        // Position 0 is Gamma, so the same kind of tap turns its protection off.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(isProtected("com.example.gamma"));
    }
}

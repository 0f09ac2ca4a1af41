/*
 * Exercises the three receiver screens against a fake phone whose packages and receivers setUp
 * registers. ReceiverManagerActivity lists groups of broadcast actions with how many apps answer
 * each, plus every app with its groups. ReceiverItemListActivity lists the apps of one group, and
 * ApplicationIntentActivity shows one app's groups and whole-app controls. A tap on an app
 * switches all its matching receivers at once through root commands that RootPhone journals;
 * RootPhone.apply writes them into the package manager, and the journal after it starts empty.
 * Lists fill after the screen is set up, so each test polls the adapter count before reading rows.
 */
package com.lenovo.optimizer.intentmanager;

import static com.lenovo.optimizer.TestPhone.install;
import static com.lenovo.optimizer.TestPhone.receiver;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import galdevio.app.Services;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class ReceiverManagerTest {

    private static final String BOOT = Intent.ACTION_BOOT_COMPLETED;
    private Context context;

    @Before
    public void setUp() {
        Services.reset();
        RootPhone.reset();
        context = RuntimeEnvironment.getApplication();
        // Mail answers phone start and network change, and Music answers phone start and package
        // changes, which gives the three groups the first test counts.
        install("com.example.mail", "Mail", 0);
        receiver("com.example.mail", "Boot", null, BOOT);
        receiver("com.example.mail", "Net", null, "android.net.conn.CONNECTIVITY_CHANGE");
        install("com.example.music", "Music", 0);
        receiver("com.example.music", "Start", null, BOOT);
        receiver("com.example.music", "Added", "package", Intent.ACTION_PACKAGE_ADDED);
        // left out: a package that must not be disabled, and the home screen
        install("com.android.phone", "Phone", 0);
        receiver("com.android.phone", "Boot", null, BOOT);
        install("com.example.home", "Home", 0);
        receiver("com.example.home", "Boot", null, BOOT);
        // An activity with the MAIN, HOME and DEFAULT filter makes com.example.home the home
        // screen, so its receivers are left out of every group.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /**
     * Joins the text of one view id from every adapter row, one row per line, building each row
     * view fresh.
     */
    private static String rows(ListView list, int text) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText()).append('\n');
        return rows.toString();
    }

    private int state(String pkg, String cls) {
        // Receiver classes sit in their app's package, so state("com.example.music", "Start")
        // reads com.example.music.Start.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(pkg, pkg + "." + cls));
    }

    @Test
    public void groupsCountTheirAppsAndEachAppSwitchesAsAWhole() {
        ReceiverManagerActivity activity = Robolectric.setupActivity(ReceiverManagerActivity.class);
        final ListView groups = (ListView) activity.findViewById(R.id.list);
        final ListView apps = (ListView) activity.findViewById(R.id.app_list);
        // Phone start counts 2 of 2 rather than 4 because the phone package and the home screen
        // are left out.
        until(() -> groups.getAdapter().getCount() == 3 && apps.getAdapter().getCount() == 2);
        assertEquals("Phone start: 2 of 2 apps on\nNetwork change: 1 of 1 apps on\n"
                + "Apps installed or removed: 1 of 1 apps on\n", rows(groups, R.id.summary));
        assertEquals("Mail\nMusic\n", rows(apps, R.id.label));
        assertEquals("Phone start,Network change\nPhone start,Apps installed or removed\n", rows(apps, R.id.comment));

        // Tapping Music turns off both of its receivers in one go, one pm disable per receiver,
        // and its group list becomes empty.
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        assertEquals(Arrays.asList("pm disable com.example.music/com.example.music.Start",
                "pm disable com.example.music/com.example.music.Added"), RootPhone.journal());
        assertEquals("Phone start,Network change\n\n", rows(apps, R.id.comment));
        // The group counts reload after the switch, so wait for the list again before applying.
        until(() -> groups.getAdapter().getCount() == 3);
        RootPhone.apply(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.music", "Start"));

        // Tapping a group opens its app list with the group's actions and title as extras.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiverItemListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BOOT, next.getStringExtra("intents"));
        assertEquals("Phone start", next.getStringExtra("title"));
    }

    /**
     * Opens the app list for one group; intents holds comma-separated actions.
     */
    private static ReceiverItemListActivity group(String intents, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiverItemListActivity.class);
        intent.putExtra("intents", intents);
        intent.putExtra("title", title);
        return Robolectric.buildActivity(ReceiverItemListActivity.class, intent).setup().get();
    }

    @Test
    public void aGroupListsItsAppsAndSwitchesTheirReceivers() {
        ReceiverItemListActivity activity = group(BOOT + ",android.net.conn.CONNECTIVITY_CHANGE", "Phone start");
        final ListView list = (ListView) activity.findViewById(R.id.list);
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Mail\nMusic\n", rows(list, R.id.label));
        TextView summary = (TextView) activity.findViewById(R.id.summary);
        assertEquals("2 apps on for Phone start", summary.getText().toString());

        // Mail has receivers for both actions of the group, so one tap disables two components and
        // the on-count drops from 2 to 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("pm disable com.example.mail/com.example.mail.Boot",
                "pm disable com.example.mail/com.example.mail.Net"), RootPhone.journal());
        assertEquals("1 apps on for Phone start", summary.getText().toString());
        RootPhone.apply(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.example.mail", "Net"));

        // A second tap on the same row enables the same receivers again; the journal holds only
        // these because apply ran in between.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Arrays.asList("pm enable com.example.mail/com.example.mail.Boot",
                "pm enable com.example.mail/com.example.mail.Net"), RootPhone.journal());
    }

    @Test
    public void aGroupWhoseOnlyAppIsLeftOutFinishesEmpty() {
        // Only the home screen answers the charger action, and it is left out, so the group ends
        // with no rows and a zero count.
        receiver("com.example.home", "Power", null, Intent.ACTION_POWER_CONNECTED);
        ReceiverItemListActivity activity = group(Intent.ACTION_POWER_CONNECTED, "Charger");
        final TextView summary = (TextView) activity.findViewById(R.id.summary);
        until(() -> summary.getText().toString().equals("0 apps on for Charger"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void withoutRootAGroupOnlyTellsRootIsNeeded() {
        String su = System.getProperty("optimizer.su");
        // A su path that does not exist leaves the screens without root; the old value is restored
        // in finally.
        System.setProperty("optimizer.su", "/nonexistent/su");
        try {
            ReceiverItemListActivity activity = group(BOOT, "Phone start");
            final ListView list = (ListView) activity.findViewById(R.id.list);
            until(() -> list.getAdapter().getCount() == 2);
            // Without root the tap only opens a dialog with the root tip: the count stays at 2 and
            // nothing is journaled.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_factory_msg);
            assertEquals(context.getString(R.string.autorun_dialog_msg_root_tip), message.getText().toString());
            assertEquals("2 apps on for Phone start",
                    ((TextView) activity.findViewById(R.id.summary)).getText().toString());
            assertEquals(0, RootPhone.journal().size());
            // After one second on the main looper the title bar tip is shown as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar_tip_layout).getVisibility());
        } finally {
            System.setProperty("optimizer.su", su);
        }
    }

    @Test
    public void anAppsGroupsSwitchAndTheAppIsDisabledEnabledAndStopped() {
        // A system app with a phone start and a charger receiver; the extras name the package and
        // ask for the clear-process button.
        install("com.android.email", "Email", ApplicationInfo.FLAG_SYSTEM);
        receiver("com.android.email", "Boot", null, BOOT);
        receiver("com.android.email", "Power", null, Intent.ACTION_POWER_CONNECTED);
        Intent intent = new Intent(context, ApplicationIntentActivity.class);
        intent.putExtra("pkgname", "com.android.email");
        intent.putExtra("displayClearProcessBtn", true);
        ApplicationIntentActivity activity = Robolectric.buildActivity(ApplicationIntentActivity.class, intent)
                .setup().get();
        assertEquals("Email", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Email,disabling is suggested", ((TextView) activity.findViewById(R.id.suggest)).getText().toString());
        final ListView list = (ListView) activity.findViewById(R.id.list);
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Phone start\nCharger\n", rows(list, R.id.label));

        View row = list.getAdapter().getView(1, null, list);
        // Switching the Charger row disables only the Power receiver, and the row rebound into the
        // same view shows its switch off.
        list.performItemClick(row, 1, 1);
        assertEquals(Arrays.asList("pm disable com.android.email/com.android.email.Power"), RootPhone.journal());
        assertEquals(false, list.getAdapter().getView(1, row, list).findViewById(R.id.switcher).isSelected());
        RootPhone.apply(context);

        Button disable = (Button) activity.findViewById(R.id.btn_disable_app);
        // Disabling the whole app asks first: nothing is journaled until the dialog's left button
        // confirms.
        disable.performClick();
        assertEquals(0, RootPhone.journal().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertEquals(Arrays.asList("pm disable com.android.email"), RootPhone.journal());
        RootPhone.apply(context);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getApplicationEnabledSetting("com.android.email"));
        // Once applied, the app shows as frozen and the button turns into an enable button;
        // enabling needs no confirmation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freeze_icon).getVisibility());
        assertEquals("Enable app", disable.getText().toString());
        disable.performClick();
        assertEquals(Arrays.asList("pm enable com.android.email"), RootPhone.journal());
        assertEquals("Disable app", disable.getText().toString());

        // Clearing the process goes through ActivityManager for the app's background processes,
        // and after a one-second delay the screen finishes.
        activity.findViewById(R.id.btn_clear_process).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.android.email", shadowOf(am).getBackgroundPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(true, activity.isFinishing());
    }
}

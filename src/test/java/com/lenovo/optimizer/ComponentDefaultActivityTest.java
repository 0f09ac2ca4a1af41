/*
 * Robolectric tests for the screen that shows and sets default apps. browser() installs a package
 * whose activity handles http VIEW intents, so the screen's browser row counts it; row() renders a
 * row as "title: comment", clicking a row opens a chooser dialog, and pick() clicks an entry in
 * the latest dialog. setUp resets services and turns on the package manager's activity chooser, so
 * that resolving an intent with several handlers and no default does not fall to one handler on
 * its own. The second test follows the input-method row to a separate activity that opens
 * input-method settings and the system picker.
 */
package com.lenovo.optimizer;

import static com.lenovo.optimizer.TestPhone.install;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.defaultapp.SwitchInputMethodActivity;

import galdevio.app.Services;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import phone.PhoneInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class ComponentDefaultActivityTest {

    private Context context;

    @Before
    public void setUp() {
        Services.reset();
        context = RuntimeEnvironment.getApplication();
        // Without this, the package manager would resolve the browser intent without regard to a
        // default, and the "no default" state could not be observed.
        shadowOf(context.getPackageManager()).setShouldShowActivityChooser(true);
    }

    private void browser(String pkg, String label) {
        // The activity is named after the package with ".Browse" appended, and the label set on it
        // is what the chooser shows.
        install(pkg, label, 0);
        ComponentName name = new ComponentName(pkg, pkg + ".Browse");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    private static String row(ListView list, int position) {
        // The row is built from the adapter rather than read from the screen, for example
        // "Browser: 2 apps, no default".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.comment)).getText();
    }

    private static void pick(int position) {
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The position is passed as the row id as well.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    @Test
    public void aDefaultIsChosenFromTheListAndCleared() {
        browser("com.example.fast", "Fast");
        browser("com.example.web", "Web");
        ComponentDefaultActivity activity = Robolectric.setupActivity(ComponentDefaultActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Row 1 is the browser row; with two handlers and none chosen, it reports the count.
        assertEquals("Browser: 2 apps, no default", row(list, 1));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, items.getAdapter().getCount());
        // Picking Web makes the package manager resolve http links to com.example.web, and the row
        // then shows its label.
        pick(1);
        assertEquals("Browser: Web", row(list, 1));
        assertEquals("com.example.web", context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com")), 0).activityInfo.packageName);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking position 0 from the reopened chooser takes the row back to no default.
        pick(0);
        assertEquals("Browser: 2 apps, no default", row(list, 1));
    }

    @Test
    public void theInputMethodRowOpensTheSwitchWhichOpensSettingsAndThePicker() {
        install("com.example.keys", "Keys", 0);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keys is enabled and, through the secure setting, set as the default input method, yet
        // its row's comment is expected to be empty.
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(
                new InputMethodInfo("com.example.keys", "com.example.keys.Ime", "Keys", null)));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keys/.Ime");
        ComponentDefaultActivity activity = Robolectric.setupActivity(ComponentDefaultActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Input method: ", row(list, last));
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        // The row does not change anything itself; it starts SwitchInputMethodActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwitchInputMethodActivity.class.getName(), next.getComponent().getClassName());

        // The switch screen is built from the intent the row started, so it receives the same
        // extras.
        SwitchInputMethodActivity inputs = Robolectric.buildActivity(SwitchInputMethodActivity.class, next).setup().get();
        inputs.findViewById(R.id.btn_check_input_mtd).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(inputs).getNextStartedActivity().getAction());
        inputs.findViewById(R.id.btn_set_input_mtd).performClick();
        // The shadow records the list the picker was shown with; its first entry must be the
        // enabled Keys method.
        List<InputMethodInfo> picker = ((PhoneInputMethodManager) Shadow.extract(imm)).picker();
        assertEquals("com.example.keys", picker.get(0).getPackageName());
    }
}

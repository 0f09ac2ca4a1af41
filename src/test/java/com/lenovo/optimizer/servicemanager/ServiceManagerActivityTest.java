/*
 * Lists the system packages the service manager offers to switch and switches them through root
 * commands, which RootPhone journals and then applies to the package manager. Each row is read as
 * title, comment, suggestion and switch state, built fresh from the adapter.
 */
package com.lenovo.optimizer.servicemanager;

import static com.lenovo.optimizer.TestPhone.install;
import static galdevio.app.Wait.until;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import galdevio.app.Services;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import phone.RootPhone;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerActivityTest {

    private Context context;

    @Before
    public void setUp() {
        Services.reset();
        RootPhone.reset();
        context = RuntimeEnvironment.getApplication();
        // disableservice.idx: email 0 (disable), browser 1 (keep), downloads 2 (no action), phone 3 (never)
        for (String pkg : new String[] { "com.android.phone", "com.android.browser", "com.android.email",
                "com.android.providers.downloads" })
            install(pkg, pkg.substring(pkg.lastIndexOf('.') + 1), ApplicationInfo.FLAG_SYSTEM);
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.title)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.comment)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.right)).getText())
                    .append(row.findViewById(R.id.switcher).isSelected() ? " | on\n" : " | off\n");
        }
        return rows.toString();
    }

    @Test
    public void suggestedSystemPackagesAreListedAndSwitched() {
        ActivityController<ServiceManagerActivity> controller = Robolectric.buildActivity(ServiceManagerActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.list);
        TextView title = (TextView) controller.get().findViewById(R.id.list_title);
        // Only three rows, because downloads, marked for no action, is not listed.
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals("email | Email | disabling is suggested | on\n"
                + "browser | Browser | keeping it enabled is suggested | on\n"
                + "phone | Phone | it must not be disabled | on\n", rows(list));
        assertEquals("3 system services on", title.getText().toString());

        // The phone row can't be switched: its switch only opens a dialog, and nothing is
        // journaled, since the next journal shows only the email command.
        list.getAdapter().getView(2, null, list).findViewById(R.id.switcher).performClick();
        assertEquals(context.getString(R.string.servicemanager_dont_disable_comment), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.dialog_factory_msg)).getText().toString());
        // Switching email off disables the whole package.
        list.getAdapter().getView(0, null, list).findViewById(R.id.switcher).performClick();
        assertEquals(Arrays.asList("pm disable com.android.email"), RootPhone.journal());
        RootPhone.apply(context);

        // Pausing and resuming reloads the list; email is now off and sorted after the enabled
        // packages, and the on-count drops to 2.
        controller.pause().resume();
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals("browser | Browser | keeping it enabled is suggested | on\n"
                + "phone | Phone | it must not be disabled | on\n"
                + "email | Email | disabling is suggested | off\n", rows(list));
        assertEquals("2 system services on", title.getText().toString());
        // Email is now row 2, and switching it again enables the package.
        list.getAdapter().getView(2, null, list).findViewById(R.id.switcher).performClick();
        assertEquals(Arrays.asList("pm enable com.android.email"), RootPhone.journal());
    }
}

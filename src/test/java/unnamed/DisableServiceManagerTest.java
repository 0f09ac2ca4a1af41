/*
 * Checks that DisableServiceManager's suggestion for a package is the label that the
 * DisabledServiceManager index holds for that package. For the browser that label reads
 * "Browser,keeping it enabled is suggested", and a package missing from the index gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galdevio.ui.DisabledServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisableServiceManagerTest {

    @Test
    public void suggestionIsTheLabelOfTheIndex() {
        Context context = RuntimeEnvironment.getApplication();
        DisabledServiceManager index = DisabledServiceManager.getInstance(context);
        // The values are compared as strings, since both sides are CharSequences that may be of
        // different types.
        for (String pkg : new String[] { "com.android.email", "com.android.browser", "com.android.phone" }) {
            assertEquals(index.getLabel(context, pkg).toString(),
                    DisableServiceManager.getInstance(context).getSuggestion(pkg).toString());
        }
        assertEquals("Browser,keeping it enabled is suggested",
                DisableServiceManager.getInstance(context).getSuggestion("com.android.browser").toString());
        assertNull(DisableServiceManager.getInstance(context).getSuggestion("com.example.unknown"));
    }
}

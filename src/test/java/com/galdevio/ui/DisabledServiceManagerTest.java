/*
 * Checks, on a Robolectric application context, that the shared DisabledServiceManager reports
 * which packages are of type two and type three, and that it builds labels joining an app's name
 * with its advice.
 */
package com.galdevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisabledServiceManagerTest {

    @Test
    public void typeListsAndLabelsComeFromTheIndex() {
        Context context = RuntimeEnvironment.getApplication();
        DisabledServiceManager manager = DisabledServiceManager.getInstance(context);
        // The lists are compared in order, so the test fails if the packages come back in a
        // different order.
        assertEquals(Arrays.asList("com.android.providers.downloads"), manager.getTwoTypePackages());
        assertEquals(Arrays.asList("com.android.phone", "com.android.systemui"), manager.getThreeTypePackages());
        assertEquals("Email,disabling is suggested", manager.getLabel(context, "com.android.email").toString());
        assertEquals("Phone,it must not be disabled", manager.getLabel(context, "com.android.phone").toString());
        // A package missing from the index gets a null label.
        assertNull(manager.getLabel(context, "com.example.unknown"));
    }
}

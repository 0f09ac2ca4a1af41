package com.lenovo.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import galdevio.app.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SysClearTrashActivityTest {

    @Before
    public void setUp() {
        Services.reset();
    }

    @Test
    public void sdCardScreenShowsUsedFreeAndTotal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdCardCleanActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        SdCardCleanActivity activity = Robolectric.buildActivity(SdCardCleanActivity.class, intent).setup().get();
        assertEquals("Used: 2.46 MB, free: 1.64 MB", ((TextView) activity.findViewById(R.id.sdcard_usage)).getText().toString());
        assertEquals("Total: 4.10 MB", ((TextView) activity.findViewById(R.id.sdcard_all)).getText().toString());
    }
}

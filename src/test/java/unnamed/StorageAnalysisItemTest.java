package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.format.Formatter;

import com.lenovo.optimizer.TestPhone;
import com.lenovo.optimizer.onekey.OneKeyItem;

import galdevio.app.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisItemTest {

    /** The software analysis's storage item: the system apps and the phone storage's size. */
    @Test
    public void theStorageItemCountsTheSystemAppsAndSizesThePhoneStorage() {
        Context context = RuntimeEnvironment.getApplication();
        TestPhone.install("com.android.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);
        TestPhone.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        TestPhone.install("com.example.game", "Game", 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1500);
        Services.reset();

        StorageAnalysisItem item = new StorageAnalysisItem(context);
        assertTrue(item.isOptimizable());
        OneKeyItem.ScanResult result = item.getScanResult();
        assertEquals(OneKeyItem.ScanResult.ResultType.SCAN_RESULT_AUTO_OPTI, result.getType());
        assertEquals("2 system apps, phone storage " + Formatter.formatFileSize(context, 2000L * 4096),
                result.getSummary().toString());
    }
}

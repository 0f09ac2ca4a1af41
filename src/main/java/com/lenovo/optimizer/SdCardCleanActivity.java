/*
 * Shows how much of the data storage volume is used and free, and its total size, as two text
 * lines on a single screen.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;

import galdevio.android.filesystem.StorageVolumes;

public class SdCardCleanActivity extends AbsActivity {
    
    @Override
    protected final int getContentLayoutId() {
        return R.layout.sdcard_analyse;        
    }
    
    @Override
    protected final void initListeners() {
        setTitle(R.string.sdcard_analyse_title);
    }
    
    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        // Both lines come from the data storage volume; when it is unavailable the matching string
        // stays null and its TextView is shown empty.
        StorageVolumes usageVolume = StorageVolumes.getDataStorage();
        String sdcard_usage = null;
        if (usageVolume.isAvailable()) {
            final StorageVolumes.StorageStats stats = usageVolume.getStats();
            // The used and free amounts are formatted by the stats object and joined with the
            // fixed label strings into one line.
            sdcard_usage = getResources().getString(R.string.already_use) + stats.formatUsed(this)
                    + getResources().getString(R.string.free_now) + stats.formatFree(this);
        }

        StorageVolumes totalVolume = StorageVolumes.getDataStorage();
        String sdcard_all = null;
        if (totalVolume.isAvailable()) {
            final StorageVolumes.StorageStats stats = totalVolume.getStats();
            sdcard_all = getResources().getString(R.string.disk_all) + stats.formatTotal(this);
        }
        TextView devInfoView = (TextView)findViewById(R.id.sdcard_usage);
        devInfoView.setText(sdcard_usage);
        devInfoView = (TextView)findViewById(R.id.sdcard_all);
        devInfoView.setText(sdcard_all);
    }
    
    @Override
    protected final Intent getBackIntent() {
        return null;
    }    
  
}

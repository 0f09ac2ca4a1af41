/*
 * Runs the one-key scan and optimization from a service. onStartCommand builds four items and an
 * OneKeyAdapter, whose listener chains the end of the scan to optimization and the end of
 * optimization to finish. finish shows a long toast, broadcasts the widget refresh action and
 * stops the service. The adapter field doubles as the busy mark and is never cleared, so one
 * service instance runs one clean.
 */
package com.lenovo.optimizer.shortcut;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyAdapter;
import com.lenovo.optimizer.onekey.OneKeyItem;

import java.util.ArrayList;

import unnamed.AdbNotifyItem;
import unnamed.CacheOptiItem;
import unnamed.RemanentTrashItem;
import unnamed.RunningProcessItem;

/**
 * The widget's one-key clean, without a screen: scans the items the one-key screen optimizes at once
 * (moving apps needs the user), optimizes them, tells what it did, has the widget drawn again and
 * stops.
 */
public class CleanViewService extends Service {

    private OneKeyAdapter adapter;
    /**
     * Shared by the adapter and onOptiFinished, which reads each item's status after the run.
     */
    private final ArrayList<OneKeyItem> items = new ArrayList<OneKeyItem>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a tap while a clean runs adds nothing; the items need the app's context (its services)
        if (adapter == null) {
            items.add(new RunningProcessItem(getApplication()));
            items.add(new CacheOptiItem(getApplication()));
            items.add(new RemanentTrashItem(getApplication()));
            items.add(new AdbNotifyItem(getApplication()));
            adapter = new OneKeyAdapter(this, new CleanListener(), items);
            adapter.startScan();
        }
        // START_NOT_STICKY: if the process is killed mid-clean, the system does not restart the
        // service.
        return START_NOT_STICKY;
    }

    private void finish(CharSequence result) {
        new CustomToast(this, result, Toast.LENGTH_LONG).show();
        sendBroadcast(new Intent("com.lenovo.optimizer.ONEKEY_WIDGET_REFRESH"));
        stopSelf();
    }

    private final class CleanListener implements OneKeyAdapter.OneKeyListener {

        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanItem(OneKeyItem item, int index, int count) {
        }

        @Override
        public void onScanFinished(Boolean optimizable) {
            // Optimization starts only when the scan found something; otherwise the run ends with
            // the empty tip.
            if (optimizable)
                adapter.startOptiAfterScan();
            else
                finish(getString(R.string.onekey_empty_tip));
        }

        @Override
        public void onOptiStart() {
        }

        @Override
        public void onOptiItem(OneKeyItem item, int index, int count) {
        }

        @Override
        public void onOptiFinished() {
            StringBuilder done = new StringBuilder();
            for (OneKeyItem item : items)
                if (item.getOptiStatus() == OneKeyItem.OptiStatus.END)
                    done.append(done.length() > 0 ? "\n" : "").append(item.getOptiResult().getSummary());
            // Items that did not reach END add nothing; when none did, the empty tip is shown
            // instead of a blank toast.
            finish(done.length() > 0 ? done : getString(R.string.onekey_empty_tip));
        }
    }
}

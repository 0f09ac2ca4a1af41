/*
 * Runs a two-phase one-key list: a background scan fills the list with optimizable items grouped
 * under auto and manual headers, then a second pass walks the auto items. The tasks only read the
 * source list passed in. Rows reach the adapter's own entries, which start empty, through
 * publishProgress, so add and insert run on the UI thread. Progress reaches the listener as
 * numbered messages through the handler. startScan must come first, and startOptiAfterScan
 * proceeds only after that scan completes without being cancelled.
 */
package com.lenovo.optimizer.onekey;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem.CatalogItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ItemKind;
import com.lenovo.optimizer.onekey.OneKeyItem.OptiStatus;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OptiOneKeyItemView.ItemViewType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OneKeyAdapter extends ArrayAdapter<OneKeyItem> {

    /**
     * Source list walked by both tasks; the displayed rows are the adapter's own entries, built
     * from it during the scan.
     */
    private List<OneKeyItem> items = null;
    /**
     * Current task: null until startScan, then the ScanTask, then replaced by the OptiTask. It is
     * never set back to null, so startScan starts a scan at most once per adapter, even after
     * cancelTask.
     */
    private AsyncTask<Void, OneKeyItem, ?> task = null;
    private OneKeyListener listener = null;
    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the adapter, and listener callbacks run there rather than on a worker thread.
     * Codes 0 to 2 are scan start, scan item (arg1 is the 1-based index, arg2 the total) and scan
     * finished (obj is a Boolean); codes 3 to 5 are the same for the second pass.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (listener != null) {
                switch (msg.what) {
                case 0: listener.onScanStart();                                                  break;
                case 1: listener.onScanItem((OneKeyItem)msg.obj, msg.arg1, msg.arg2);            break;
                case 2: listener.onScanFinished((Boolean)msg.obj);                               break;
                case 3: listener.onOptiStart();                                                  break;
                case 4: listener.onOptiItem((OneKeyItem)msg.obj, msg.arg1, msg.arg2);            break;
                case 5: listener.onOptiFinished();                                               break;
                }
            }
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // getItem reads the displayed rows, so a header row can arrive here; its status is
            // NONEED, so the tap does nothing.
            OneKeyItem item = getItem(position);
            switch (item.getOptiStatus()) {
            case NONEED:
                break;
            case WAITING:
                ScanResult result = item.getScanResult();
                // A waiting row hands the tap to its callback only when its result type is neither
                // auto nor an optimization result, which leaves the manual type; with no callback
                // set this does nothing.
                if (result != null && result.getType() != ResultType.SCAN_RESULT_AUTO_OPTI
                        && result.getType() != ResultType.OPTI_RESULT) {
                    result.invokeCallback();
                }
                break;
            case START:
                break;
            case END:
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Header rows are built once and reused, so getPosition(catalogManual) finds the header by
     * identity, since CatalogItem does not override equals.
     */
    private CatalogItem catalogAuto;
    private CatalogItem catalogManual;
    
    public interface OneKeyListener {
        void onScanStart();
        void onScanItem(OneKeyItem item, int index, int count);
        void onScanFinished(Boolean result);
        void onOptiStart();
        void onOptiItem(OneKeyItem item, int index, int count);
        void onOptiFinished();
    };

    public OneKeyAdapter(
            final android.content.Context context,
            final OneKeyListener listener,
            final List<OneKeyItem> items) {
        // These ids feed ArrayAdapter's default row view, but getView below inflates the row
        // itself.
        super(context, R.layout.sysclear_one_key_item, R.id.txt_sysclear_system_name);
        this.listener = listener;
        this.items = items;
        this.catalogAuto = new CatalogItem(
            this.getContext().getString(R.string.onekey_auto_item_catalog));
        this.catalogManual = new CatalogItem(
            this.getContext().getString(R.string.onekey_manual_item_catalog));
    }
    
    public final AdapterView.OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    public final void startScan() {
        if (this.task == null) {
            this.task = new ScanTask();
            // Not on the serial executor: items wait in isOptimizable for AsyncTasks of their own.
            this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final void startOptiAfterScan() {
        // Proceeds only while the current task is a ScanTask whose onPostExecute has run. A
        // cancelled scan never runs onPostExecute, so its finished flag stays false. Once the
        // OptiTask is stored, repeated calls do nothing.
        if (this.task instanceof ScanTask) {
            ScanTask scanTask = (ScanTask)this.task;
            if (scanTask.isFinished() && !this.task.isCancelled()) {
                this.task = new OptiTask();
                // execute() runs on the serial executor, unlike the scan.
                this.task.execute();
            }
        }
    }

    public final void cancelTask() {
        if (this.task != null) {
            // Passing true interrupts the worker thread. Both loops check isCancelled before each
            // item, and a cancelled task gets onCancelled instead of onPostExecute, so message 2
            // or 5 is not sent.
            this.task.cancel(true);
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        OptiOneKeyItemView itemView;
        if (convertView == null) {
            itemView = (OptiOneKeyItemView)LayoutInflater.from(getContext()).inflate(
                R.layout.sysclear_one_key_item, parent, false);
        } else {
            itemView = (OptiOneKeyItemView)convertView;
        }
        
        OneKeyItem item = this.getItem(position);
        
        if (item.getKind() == ItemKind.OPTI_ITEM) {
            
            ScanResult scanResult;
            // Once optimization has ended, the row shows the optimization result. Any type other
            // than manual, OPTI_RESULT included, takes the auto branch, so a finished item is
            // drawn as an auto row with the finish icon.
            if (item.getOptiStatus() == OptiStatus.END) {
                scanResult = item.getOptiResult();
            } else {
                scanResult = item.getScanResult();
            }
            
            if (scanResult.getType() == ResultType.SCAN_RESULT_MANUAL_OPTI) {
                itemView.setIcon(item.getIconRes());
                itemView.setTitle(item.getTitle());
                itemView.setItemType(ItemViewType.MANUAL_ITEM_VIEW);
                itemView.setFocusable(false);
            } else {
                itemView.setItemType(ItemViewType.AUTO_ITEM_VIEW);
                itemView.setFocusable(true);
            }
            
            itemView.setSummary(scanResult.getSummary());
            
            if (item.getOptiStatus() == OptiStatus.START) {
                itemView.showProgress();
            }
            
            if (item.getOptiStatus() == OptiStatus.END) {
                itemView.showFinishIcon();
            }
            
        } else { // catalog
            itemView.setItemType(ItemViewType.CATALOG_ITEM_VIEW);
            itemView.setTitle(item.getTitle());
            itemView.setArrowVisible(false);
            itemView.setFocusable(true);
        }
        
        return itemView;
    }
    
    /**
     * Task for scan options
     */
    private final class ScanTask extends AsyncTask<Void, OneKeyItem, Object> {

        private final AtomicBoolean finished = new AtomicBoolean();
        
        @Override
        protected final Object doInBackground(Void... args) {
            handler.obtainMessage(0).sendToTarget();
            int count = items.size();
            Boolean result = false;
            boolean addedCatalogAuto = false;
            boolean addedCatalogManual = false;
            for (int i = 0; !isCancelled() && i < count; ++i) {
                
                OneKeyItem item = items.get(i);
                // Sent before isOptimizable, so the listener sees each item as it is checked: with
                // 5 items, arg1 runs from 1 to 5 and arg2 stays 5.
                handler.obtainMessage(1, i + 1, count, item).sendToTarget();
                // Items that are not optimizable are never published and never appear in the list.
                if (item.isOptimizable()) {
                    
                    ScanResult scanResult = item.getScanResult();
                    switch (scanResult.getType()) {
                    case SCAN_RESULT_AUTO_OPTI:
                        // Each header is published once, just before the first item of its type.
                        if (!addedCatalogAuto) {
                            publishProgress(catalogAuto);
                            addedCatalogAuto = true;
                        }
                        break;
                    case SCAN_RESULT_MANUAL_OPTI:
                        if (!addedCatalogManual) {
                            publishProgress(catalogManual);
                            addedCatalogManual = true;
                        }
                        break;
                    }
                    
                    // The scan reports true if at least one published item's scan result is
                    // optimizable.
                    if (scanResult.isOptimizable()) {
                        result = true;
                    }
                    
                    // An item whose scan result is OPTI_RESULT is still published, but
                    // onProgressUpdate adds only auto and manual results.
                    publishProgress(item);
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            handler.obtainMessage(2, result).sendToTarget();
            // Set after message 2 is queued. When the handler is on the UI thread, the listener
            // runs in a later pass, so a call to startOptiAfterScan from onScanFinished already
            // sees true.
            finished.set(true);
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onProgressUpdate(OneKeyItem... values) {
            if (values != null && values.length > 0) {
                for (OneKeyItem item : values) {
                    if (item.getKind() == ItemKind.OPTI_ITEM) {
                        ScanResult scanResult = item.getScanResult();
                        switch (scanResult.getType()) {
                        case SCAN_RESULT_AUTO_OPTI:
                            // auto items go before the manual catalog once it exists
                            int pos = getPosition(catalogManual);
                            // Example: rows [Auto, B, Manual, A] put the manual header at index 2,
                            // so auto item C is inserted there, giving [Auto, B, C, Manual, A].
                            if (pos == -1) {
                                add(item);
                            } else {
                                insert(item, pos);
                            }
                            break;
                        case SCAN_RESULT_MANUAL_OPTI:
                            add(item);
                            break;
                        }
                    } else {
                        // Header rows are appended in the order they are published.
                        add(item);
                    }
                }
            }
        }
        
        public final boolean isFinished() {
            return this.finished.get();
        }
        
    }
    
    /**
     * Task for optimizing
     */
    private final class OptiTask extends AsyncTask<Void, OneKeyItem, Object> {

        @Override
        protected final Object doInBackground(Void... noused) {
            handler.obtainMessage(3).sendToTarget();
            int count = items.size();
            for (int i = 0; !isCancelled() && i < count; ++i) {
                
                OneKeyItem item = items.get(i);
                
                // only auto optimization items are handled here
                ScanResult scanResult = item.getScanResult();
                // Header rows have a null scan result, so this check also skips them.
                if (scanResult == null || scanResult.getType() != ResultType.SCAN_RESULT_AUTO_OPTI) {
                    continue;
                }
                
                scanResult = item.getScanResult();
                if (scanResult != null && scanResult.isOptimizable()) {
                    // Indexes count every source item, so skipped ones leave gaps: with 5 items
                    // where only the 2nd and 4th qualify, arg1 is 2 and then 4, and arg2 stays 5.
                    handler.obtainMessage(4, i + 1, count, item).sendToTarget();
                    if (item.isProgressive()) {
                        publishProgress(item);
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            handler.obtainMessage(5).sendToTarget();
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onProgressUpdate(OneKeyItem... values) {
            if (values != null && values.length > 0) {
                // The published item itself is not used; redrawing the whole list lets getView
                // pick up each row's current status and result.
                notifyDataSetChanged();
            }
        }
 
    }
    
};

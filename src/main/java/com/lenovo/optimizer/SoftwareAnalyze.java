/*
 * Runs a scan over two analysis items, storage analysis and frozen apps, each time the screen
 * resumes, and shows the outcome in a list. OneKeyAdapter drives the scan and reports progress to
 * ScanListener, which updates the progress bar and status text for each item. When the scan ends,
 * the listener turns the bottom button into a back button and shows either the list or an empty
 * tip. Only the scan callbacks do anything; the optimization callbacks are left empty.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;

import java.util.ArrayList;

import unnamed.FrozenAppItem;
import unnamed.StorageAnalysisItem;
import com.lenovo.optimizer.onekey.OneKeyAdapter;
import com.lenovo.optimizer.onekey.OneKeyItem;

/**
 * 软件分析界面
 */
public class SoftwareAnalyze extends AbsActivity {
    
    private ProgressBar progressBar;      // 进度条
    private TextView    statusText;       // 状态文本
    private OneKeyAdapter adapter;
    
    @Override
    protected final int getContentLayoutId() {
        return R.layout.sysclear_one_key2;        
    }
    
    @Override
    protected final void initListeners() {
        setTitle(R.string.item_label_softwareanalyze);
        
        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        statusText = (TextView) findViewById(R.id.status_tips);
        // The one-key screen's back button: this screen's own back is the clear button after the scan.
        findViewById(R.id.sysclear_btn_cancel).setVisibility(View.GONE);
    }
    
    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A scan restarts on every resume, so the previous adapter is cleared before a new one
        // with fresh items replaces it.
        if (adapter != null) {
            adapter.clear();
        }
        OneKeyAdapter.OneKeyListener scanListener = new ScanListener();
        ArrayList<OneKeyItem> list = new ArrayList<OneKeyItem>();

        list.add(new StorageAnalysisItem(this));
        list.trimToSize();
        
        list.add(new FrozenAppItem(this));
        
        adapter = new OneKeyAdapter(this, scanListener, list);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(adapter.getItemClickListener());
        adapter.startScan();
    }
    
    /**
     * 扫描监听器
     */
    private final class ScanListener implements OneKeyAdapter.OneKeyListener {
        
        private ScanListener() {}
        
        @Override
        public final void onScanStart() {
                // Determinate mode is needed for the setProgress calls in onScanItem to show a
                // fraction.
                progressBar.setIndeterminate(false);
                // Hides the button area and shows the progress area while the scan runs.
                setViewShown(findViewById(R.id.sysclear_btn_clear_layout), false);
                setViewShown(findViewById(R.id.sysclear_progress_view), true); 
        }
        
        @Override
        public final void onOptiStart() {
            
        }
        
        @Override
        public final void onScanItem(final OneKeyItem item, final int index, final int count) {
            
            statusText.setText(getString(R.string.onekey_scan, item.getSummary()));
            // Multiplying before dividing keeps the fraction in integer arithmetic: with a max of
            // 100, item 1 of 4 gives 100 * 1 / 4 = 25, whereas dividing first would give 0.
            progressBar.setProgress(progressBar.getMax() * index / count);
        }
        
        @Override
        public final void onOptiItem(final OneKeyItem item, final int index, final int count) {
        
        }
        
        @Override
        public final void onScanFinished(final Boolean hasNeedOptiItem) {
            // Returns the bar to indeterminate once the scan ends, undoing the setting made in
            // onScanStart.
            progressBar.setIndeterminate(true);
            Button btn = (Button) findViewById(R.id.sysclear_btn_clear);
            btn.setText(R.string.main_software_analyze_back);
            statusText.setText(R.string.sysclear_scan_finish);
            // After the scan the clear button only leaves the screen, acting like the back key.
            btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick (View v) {
                    SoftwareAnalyze.this.onBackPressed();
                }
            });
            // hasNeedOptiItem picks exactly one of the list and the empty tip to show.
            setViewShown(findViewById(R.id.list), hasNeedOptiItem);
            setViewShown(findViewById(R.id.emptytip), !hasNeedOptiItem);
            setViewShown(btn, true);
            setViewShown(findViewById(R.id.sysclear_progress_view), false);
            setViewShown(findViewById(R.id.sysclear_btn_clear_layout), true);
            
        }
        
        @Override
        public final void onOptiFinished() {
        }
        
        /**
         * 设置View显示与否
         * @param v View
         * @param visible 显示与否，true=显示，false=不显示
         */
        private void setViewShown (final View v, final boolean visible) {
            // Views missing from the layout come back null and are ignored, so the calls above do
            // nothing for them.
            if (v == null) {
                return;
            }
            if (visible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected final Intent getBackIntent() {
        return null;
    }

}

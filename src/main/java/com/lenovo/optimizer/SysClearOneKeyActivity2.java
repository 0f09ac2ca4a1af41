/*
 * One-tap cleanup screen: an adapter holding five cleanup items first scans them and then, when
 * the user confirms, optimizes them, reporting each phase to ClearCallback. The callback switches
 * between progress view, item list, empty tip and a single button whose click listener changes
 * from "start optimizing" to "go back". Scanning starts as soon as onInitialize has bound the
 * list.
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
import com.lenovo.optimizer.onekey.OneKeyAdapter;
import com.lenovo.optimizer.onekey.OneKeyItem;

import java.util.ArrayList;

import unnamed.AdbNotifyItem;
import unnamed.CacheOptiItem;
import unnamed.MoveAppsItem;
import unnamed.RemanentTrashItem;
import unnamed.RunningProcessItem;

public class SysClearOneKeyActivity2 extends AbsActivity{

	/**
	 * Created once; the null check in onInitialize keeps an existing adapter and its scan state.
	 */
	private OneKeyAdapter clearAdapter;
	private TextView statusText;
    private ProgressBar progressBar;

    @Override
	protected final int getContentLayoutId() {
		return R.layout.sysclear_one_key2;
	}

	@Override
	protected final void initListeners() {
		//设置
		setTitle(R.string.item_label_general);
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		statusText = (TextView) findViewById(R.id.status_tips);
	}

	@Override
	protected final void onInitialize(Bundle savedInstanceState) {
		
		if(clearAdapter == null){
			ArrayList<OneKeyItem> list = new ArrayList<OneKeyItem>();
			list.add(new RunningProcessItem(this));
			list.add(new CacheOptiItem(this));
			list.add(new RemanentTrashItem(this));
			list.add(new AdbNotifyItem(this));
			list.add(new MoveAppsItem(this));
			list.trimToSize();
			// The item order set here is the order the adapter scans and optimizes in.
			clearAdapter = new OneKeyAdapter(this, new ClearCallback(), list);
		}
		
		ListView listview = (ListView) findViewById(R.id.list);
		listview.setAdapter(clearAdapter);
   		listview.setItemsCanFocus(false);
   		listview.setOnItemClickListener(clearAdapter.getItemClickListener());

		//添加二级菜单返回
		View backButton = findViewById(R.id.sysclear_btn_cancel);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Cancels any running scan or optimization before leaving, so the callbacks do not
				// keep updating a screen that is closing.
				clearAdapter.cancelTask();
				onBackPressed();

			}
		});
		
		// Must come after setAdapter and the callback wiring so that onScanStart and progress
		// updates reach views that already exist.
		clearAdapter.startScan();
	}
	
	/**
	 * Receives scan and optimize progress from the adapter and updates the progress bar, status
	 * text and buttons for each phase.
	 */
	private final class ClearCallback implements OneKeyAdapter.OneKeyListener {

		@Override
		public final void onScanStart() {
			progressBar.setIndeterminate(false);
			setViewShown(findViewById(R.id.sysclear_btn_clear_layout), false);
			setViewShown(findViewById(R.id.sysclear_progress_view), true);
		}
		
		@Override
		public final void onScanItem(OneKeyItem item, int count, int max) {
			statusText.setText(getString(R.string.onekey_scan, item.getSummary()));
			// Multiplies before dividing so integer division does not truncate early: with a max
			// progress of 100 and item 2 of 5, the bar is set to 200/5 = 40.
			progressBar.setProgress(progressBar.getMax() * count/max);	
		
		}

		@Override
		public final void onScanFinished(Boolean hasNeedOptiItem) {
			progressBar.setIndeterminate(true);
			Button clearButton=(Button)findViewById(R.id.sysclear_btn_clear);
			// If something needs optimizing, the button starts optimization; if not, it becomes a
			// finish button that leaves the screen, and the empty tip replaces the list.
			if(hasNeedOptiItem){
				statusText.setText(R.string.sysclear_scan_finish);
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						clearAdapter.startOptiAfterScan();
					}
				});
			}else{
				setViewShown(findViewById(R.id.sysclear_progress_view), false);
				statusText.setText(R.string.sysclear_opti_often_tip);
				clearButton.setText(R.string.main_screen_top_onekey_finish);
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						onBackPressed();
					}
				});
			}
			setViewShown(findViewById(R.id.list), hasNeedOptiItem);
			setViewShown(findViewById(R.id.emptytip), !hasNeedOptiItem);
			setViewShown(clearButton, true);
			setViewShown(findViewById(R.id.sysclear_progress_view), false);
			setViewShown(findViewById(R.id.sysclear_btn_clear_layout), true);
		}

		@Override
		public final void onOptiStart() {
			View clearButton = findViewById(R.id.sysclear_btn_clear);
			setViewShown(clearButton, false);
			// Removes the listener as well as hiding the button, so a second tap cannot start
			// optimization again.
			clearButton.setOnClickListener(null);
			setViewShown(findViewById(R.id.sysclear_btn_clear_layout), false);
			progressBar.setIndeterminate(false);
			progressBar.setProgress(0);
			setViewShown(findViewById(R.id.sysclear_progress_view), true);
			statusText.setText(R.string.sysclear_optiing);
		}

		@Override
		public final void onOptiItem(OneKeyItem item, int count, int max) {
			statusText.setText(getString(R.string.onekey_clear, item.getSummary()));
			progressBar.setProgress(progressBar.getMax() * count/max);
		}

		@Override
		public final void onOptiFinished() {
			progressBar.setIndeterminate(true);
			setViewShown(findViewById(R.id.sysclear_progress_view), false);
			statusText.setText(R.string.sysclear_opti_often_tip);
			Button clearButton = (Button) findViewById(R.id.sysclear_btn_clear);
			clearButton.setText(R.string.main_screen_top_onekey_finish);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onBackPressed();
				}
			});
			setViewShown(clearButton, true);
			setViewShown(findViewById(R.id.sysclear_btn_clear_layout), true);
		}
		
		/**
		 * Tolerates missing views; hidden views use GONE, so they also free their layout space.
		 */
		private void setViewShown(View layout, boolean value) {
			if (layout != null) {
				if (value) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		}

	}
	
	@Override
	protected  void onResume() {
		super.onResume();
	}
	
	@Override
	protected final Intent getBackIntent() {
		return null;
	}

}

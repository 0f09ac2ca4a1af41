/*
 * Shows how storage space is used on one volume named in the "diskpath" intent extra, and lets the
 * user delete selected entries. onInitialize works out which volume was asked for and writes a
 * highlighted size summary. It then posts the start of DiskScanTask, which builds a
 * DiskUsageAdapter off the main thread and puts it on the list. The adapter reports selection
 * changes to adapterListener, which shows or hides the delete bar and starts deletion, and each
 * deleted path reaches the handler through pathListener. progressDialog is shared by these steps
 * and is closed when the selection drops to zero.
 */
package com.lenovo.optimizer.media;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.util.List;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.filesystem.FileItem;

import unnamed.DiskUsageAdapter;
import unnamed.DiskUsageItem;
import unnamed.HighlightText;

public class DiskUsageActivity extends AbsActivity {
	/**
	 * Null until DiskScanTask finishes, which is why onBackPressed checks it before use.
	 */
	DiskUsageAdapter adapter;
	private View deleteLayout = null;
	/**
	 * The code always sets isExternal and isMoveableSelected together, so at most one of them is
	 * true.
	 */
	private boolean isExternal = false;
	private boolean isMoveableSelected = false;
	private ProgressBarDialog progressDialog;
	/**
	 * An AsyncTask instance can run only once, so this single field allows one scan per activity
	 * instance.
	 */
	private final DiskScanTask loadTask = new DiskScanTask();

	@Override
	protected final int getContentLayoutId() {
		return R.layout.diskusage_main;
	}

	@Override
	protected final Intent getBackIntent() {
		return null;
	}

	@Override
	protected final void initListeners() {
		setTitle(R.string.item_label_diskusage);
	}

	@Override
	protected final void onInitialize(Bundle savedInstanceState) {
		setProgressShown(true);
		Button clearButton = (Button) findViewById(R.id.delete_btn);
		// The button label starts at a count of zero, before anything is selected.
		clearButton.setText(getString(R.string.diskusage_delete_btn, 0));
		deleteLayout = findViewById(R.id.delete_btn_layout);
		deleteLayout.setVisibility(View.GONE);
		List<String> diskpath = getIntent().getStringArrayListExtra("diskpath");

		StorageVolumes externalVolume = StorageVolumes.getExternalStorage();
		if (externalVolume.isAvailable() && diskpath.contains(externalVolume.getPath())) {
			isExternal = true;
			isMoveableSelected = false;
		}
		StorageVolumes moveableVolume = StorageVolumes.getMoveableStorage();
		// This check runs after the external one, so when both volume paths are in the list the
		// moveable volume wins here.
		if (moveableVolume.isAvailable() && diskpath.contains(moveableVolume.getPath())) {
			isMoveableSelected = true;
			isExternal = false;
		}
		String summary = null;
		// The sizes stay zero if the chosen volume is unavailable, and the summary then shows zero
		// for all three values.
		long availableBytes = 0l;
		long totalBytes = 0l;
		long freeBytes = 0l;
		if (isExternal) {
			StorageVolumes volume = StorageVolumes.getExternalStorage();
			if (volume.isAvailable()) {
				availableBytes = volume.getStats().getAvailableBytes();
				totalBytes = volume.getStats().getTotalBytes();
				freeBytes = volume.getStats().getFreeBytes();
			}

			summary = getAndroidContext().getString(
					R.string.diskusage_summery,
					Formatter.formatFileSize(this, availableBytes),
					Formatter.formatFileSize(this, totalBytes),
					Formatter.formatFileSize(this, freeBytes));

		} else if (isMoveableSelected) {
			StorageVolumes volume = StorageVolumes.getMoveableStorage();
			if (volume.isAvailable()) {
				availableBytes = volume.getStats().getAvailableBytes();
				totalBytes = volume.getStats().getTotalBytes();
				freeBytes = volume.getStats().getFreeBytes();
			}
			summary = getAndroidContext().getString(
					R.string.diskusage_summery,
					Formatter.formatFileSize(this, availableBytes),
					Formatter.formatFileSize(this, totalBytes),
					Formatter.formatFileSize(this, freeBytes));
		}
		// summary is null when neither volume matched, which leaves the top text as the layout
		// defines it.
		if (summary != null) {
			final HighlightText highlightText = new HighlightText(summary,
					getResources().getColor(R.color.highlight));
			((TextView) findViewById(R.id.top_summary)).setText(highlightText
					.getText());
		}
		// Posting defers the scan until the main thread reaches the view's queue, and execute is
		// then called on the main thread.
		deleteLayout.post(new Runnable() {
			@Override
			public final void run() {
				loadTask.execute(new List[] { getIntent().getStringArrayListExtra(
						"diskpath") });
			}
		});

	}

	@Override
	public void onBackPressed() {
		if (adapter!= null) {
			// A false result means the adapter did not move up a level, so the press falls through
			// to normal back handling; a true result consumes the press.
			if (!adapter.navigateUp()) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The parameter is an array holding one path list, and the result is the adapter that
	 * onPostExecute receives.
	 */
	final class DiskScanTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			List<String> diskpath = ((List<String>[]) params)[0];
			if (diskpath != null) {
				// External storage is tested first and returns at once, so in this method it wins
				// when both paths are listed, and the flags are set again to match.
				StorageVolumes externalVolume = StorageVolumes.getExternalStorage();
				if (externalVolume.isAvailable()
						&& diskpath.contains(externalVolume.getPath())) {
					Log.d("jdoe", "getExternalStorageDisk");

					isExternal = true;
					isMoveableSelected = false;
					// The root item is the volume path, with the volume's total bytes as its size.
					return new DiskUsageAdapter(DiskUsageActivity.this,
							new FileItem(externalVolume.getPath(), externalVolume
									.getStats().getTotalBytes()), adapterListener);
				}

				StorageVolumes moveableVolume = StorageVolumes.getMoveableStorage();
				if (moveableVolume.isAvailable()
						&& diskpath.contains(moveableVolume.getPath())) {
					Log.d("jdoe", "getExternalMoveableStorageDisk");
					isMoveableSelected = true;
					isExternal = false;
					return new DiskUsageAdapter(DiskUsageActivity.this,
							new FileItem(moveableVolume.getPath(), moveableVolume
									.getStats().getTotalBytes()), adapterListener);
				}

			}
			// With a null list, or with no available volume whose path is listed, the adapter is
			// built without a root item.
			return new DiskUsageAdapter(DiskUsageActivity.this, adapterListener);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread, so the list and the progress indicator can be touched here.
			setProgressShown(false);
			adapter = (DiskUsageAdapter) result;
			ListView listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A click is mapped back to the entry at that list position and handled by the
					// adapter.
					adapter.onItemClicked(adapter.getEntry(position));
				}
			});
		}
	}
	private DiskUsageAdapter.OnSelectionChangedListener adapterListener = new DiskUsageAdapter.OnSelectionChangedListener() {

		@Override
		public final void onSelectionChanged() {
			// Posted to the view's queue so that view changes run on the main thread, whichever
			// thread the adapter reports from.
			deleteLayout.post(new Runnable() {
				@Override
				public final void run() {
					int currentSelectedCount = adapter.getSelectedCount();
					int visibility = deleteLayout.getVisibility();
					if (currentSelectedCount > 0) {
						Button btn = (Button) findViewById(R.id.delete_btn);
						if (visibility != View.VISIBLE) {
							deleteLayout.setVisibility(View.VISIBLE);
						}
						btn.setText(getString(R.string.diskusage_delete_btn,
								currentSelectedCount));
						// Each change installs a new click listener in place of the old one. It
						// checks the count again, so a click after the selection has emptied does
						// nothing.
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(final View v) {
								if (adapter.getSelectedCount() > 0) {
									progressDialog = new ProgressBarDialog(
											getAndroidContext());
									progressDialog.show();
									progressDialog
											.setContentView(R.layout.appmgr_dialog_progressbar);
									progressDialog
											.setTitle(R.string.item_label_diskusage);

									progressDialog.hideProgressBar();
									// deleteSelected runs 100 ms later through the view's queue
									// rather than inside this click.
									v.postDelayed(new Runnable() {
										@Override
										public final void run() {
											adapter
													.deleteSelected(pathListener);
										}
									}, 100);
								}
							}
						});
					} else {
						// With nothing selected, the bar is hidden and any open delete dialog is
						// closed. A selection that drops to zero after deleting therefore ends the
						// dialog.
						if (visibility != View.GONE) {
							deleteLayout.setVisibility(View.GONE);
						}
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			});
		}
	};
	private DiskUsageItem.OnFileDeletedListener pathListener = new DiskUsageItem.OnFileDeletedListener() {
		@Override
		public final void onFileDeleted(final String path) {
			// Paths are forwarded only while a dialog is open; code 3 is the one handleMessage
			// turns into a "Deleted:" line.
			if (progressDialog != null) {
				handler.obtainMessage(3, path).sendToTarget();
			}
		}
	};
	/**
	 * Created with the activity on the main thread, so handleMessage runs there even if
	 * onFileDeleted is called from another thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Code 1 opens a dialog with a range of 0 to 100 and its bar hidden; code 2 closes
				// the dialog and clears the field.
				progressDialog = new ProgressBarDialog(getAndroidContext());
				progressDialog.show();
				progressDialog
						.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog.setTitle(R.string.appmgr_app_restore_dialog_title);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.hideProgressBar();
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case 3:
				if (progressDialog != null) {
					String path = (String) msg.obj;
					progressDialog.setMessage("Deleted: " + path);
				}
				break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

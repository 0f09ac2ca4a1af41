/*
 * Loads disabled packages off the main thread, shows them as a checkable list, and on the restore
 * button enables each checked package and drops it from the adapter. All on-screen feedback goes
 * through a single Handler, keyed by message code. Code 0 refreshes the count after a size report,
 * 1 schedules the root tip, 2 warns that nothing is checked, 3 shows the result toast, 5 opens the
 * progress dialog and 6 advances it. The progress dialog is paced by a 500 ms timer over labels
 * captured at the start, not by the shell commands. Their loop has already finished by the time
 * the dialog opens.
 */
package com.lenovo.optimizer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AllAppAdapter;
import unnamed.AppItem;
import unnamed.Logger;
import unnamed.PackageLister;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

/**
 * Lists disabled packages and re-enables the checked ones through the "galdevio_root" shell, with
 * progress shown by handler messages.
 */
public class AppManagerRecycleActivity extends AbsActivity {
	/**
	 * Number of checked apps when a restore starts. Message 3 reports it in its toast once the
	 * progress dialog finishes.
	 */
	private int totalCount = 0;
	/**
	 * Milliseconds between progress-dialog steps, so n labels keep the dialog open for about n ×
	 * 500 ms.
	 */
	private final int refreshDelay = 500;
	/**
	 * Labels of the checked apps, captured when a restore starts. Their length sets the dialog
	 * maximum, and each step shows one of them.
	 */
	private String[] restoreNames = null;
	private List<AppItem> recycleList = null;
	private ArrayList<AppItem> pendingItems = new ArrayList<>();

	private AllAppAdapter recycleAdapter;
	private LinearLayout contentLayout;
	private ProgressBarDialog progressDialog;
	private Context context;
	private TextSwitcher summarySwitcher;
	private SummaryTextFactory summaryFactory;
	private LinearLayout tipLayout;
	private LoadRecycleListTask loadTask;
	private ListView listView;
	/**
	 * Position in restoreNames that the progress dialog is showing. Message 5 resets it to 0 and
	 * each message 6 advances it by one.
	 */
	private int restoreIndex;
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, after
	 * whatever main-thread code sent them has returned.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Animation slideInAnim;
			Animation slideOutAnim;
			switch (msg.what) {
			case 0:
				slideInAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_in_up);
				slideOutAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_out_down);
				// msg.obj is the size string from adapterCallback. Only a size that parses to 0
				// refreshes the displayed count, so "0" updates it and "120" leaves it unchanged.
				if (Long.parseLong(String.valueOf(msg.obj)) == 0L) {
					summarySwitcher.setInAnimation(slideInAnim);
					summarySwitcher.setOutAnimation(slideOutAnim);
					summarySwitcher.setText(String.valueOf(recycleAdapter
							.getCount()));
				}
				break;
			case 1:
				// Waits one second before checking root access and possibly revealing the tip.
				handler.postDelayed(revealRunnable, 1000);

				break;
			case 2:
				new CustomToast(
						getAndroidContext(),
						getResources()
								.getString(
										R.string.appmgr_check_select_one_prompt,
										"\u6062\u590d", null), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				// arg1 carries totalCount. After the toast, the summary shows how many apps the
				// adapter still holds after the removals.
				new CustomToast(
						getAndroidContext(),
						getResources().getString(
								R.string.reduce_weight_toast_restore_message,
								msg.arg1, null), Toast.LENGTH_SHORT)
						.show();

				slideInAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_in_up);
				slideOutAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideInAnim);
				summarySwitcher.setOutAnimation(slideOutAnim);
				summarySwitcher.setText(String.valueOf(recycleAdapter
						.getCount()));

				break;
			case 4:
				slideInAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_in_up);
				slideOutAnim = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideInAnim);
				summarySwitcher.setOutAnimation(slideOutAnim);
				summarySwitcher.setText(String.valueOf(recycleAdapter
						.getCount()));
				// Besides refreshing the count, re-attaches the adapter and hides the empty view
				// whenever the adapter holds items.
				if (recycleAdapter != null && recycleAdapter.getCount() > 0) {
					listView.setAdapter(recycleAdapter);
					listView.setVisibility(View.VISIBLE);
					findViewById(R.id.list_empty_view).setVisibility(View.GONE);
				}
				break;
			case 5:
				progressDialog = new ProgressBarDialog(context);
				progressDialog.show();
				progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog.setTitle(R.string.appmgr_app_restore_dialog_title);
				// The maximum equals the label count. restoreNames is non-null here because
				// restoreSelectedApps sends message 5 only after receiving a non-null label array.
				progressDialog.setMax(restoreNames.length);
				restoreIndex = 0;
				progressDialog.setProgress(restoreIndex);
				progressDialog.setMessage(getResources().getString(
						R.string.appmgr_app_restore_dialog_title)
						+ "\""
						+ restoreNames[restoreIndex]
						+ "\"");
				sendMessageDelayed(obtainMessage(6), refreshDelay);

				break;
			case 6:
				restoreIndex++;
				// With three labels, message 5 shows index 0. Later steps show 1 and 2, and the
				// third step reaches 3, dismisses the dialog and sends message 3.
				if (restoreIndex < restoreNames.length) {
					progressDialog.updateProgress(restoreIndex);
					progressDialog.setCurrentAppName(getResources().getString(
							R.string.appmgr_app_restore_dialog_title)
							+ "\""
							+ restoreNames[restoreIndex] + "\"");
					sendMessageDelayed(obtainMessage(6), refreshDelay);
				} else {
					progressDialog.dismiss();
					Message toastMessage = new Message();
					toastMessage.arg1 = totalCount;
					toastMessage.what = 3;
					handler.sendMessage(toastMessage);
				}
				break;
			}
		}
	};

	@Override
	protected final int getLayoutId() {
		return R.layout.appmgr_page_app_recycle;
	}

	@Override
	protected final void initListeners() {
		setTitle(R.string.item_label_reduce_weight_recycle);
	}

	@Override
	protected final void onInitialize(Bundle savedInstanceState) {
		context = this;
		setProgressShown(true);
		// onPostExecute runs on the main thread only after this method returns, so the views
		// looked up below are assigned before the task uses them.
		loadTask = new LoadRecycleListTask();
		loadTask.execute();
		TextView systemAppCount = (TextView) findViewById(R.id.system_app_summary_count);
		systemAppCount.setVisibility(View.GONE);
		TextView systemRecycleCount = (TextView) findViewById(R.id.system_app_recycle_count);
		systemRecycleCount.setVisibility(View.VISIBLE);

		summaryFactory = new SummaryTextFactory(getAndroidContext());

		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppItem item = (AppItem) view.getTag();
				Logger.logInfo("AppManagerRecycleActivity",
						"onItemClick()...item=" + item + "--position=" + position);
				// Toggles the check by list position. The view tag is read only for the log line.
				recycleAdapter.toggleChecked(position);
			}
		});
		contentLayout = (LinearLayout) findViewById(R.id.created);
		tipLayout = (LinearLayout) findViewById(R.id.title_bar_tip_layout);

		summarySwitcher = (TextSwitcher) findViewById(R.id.system_app_summary);
		summarySwitcher.setFactory(summaryFactory);
		Button backupButton = (Button) findViewById(R.id.btn_backup);
		backupButton.setVisibility(View.GONE);
		Button uninstallButton = (Button) findViewById(R.id.btn_uninstall);
		uninstallButton.setVisibility(View.GONE);
		Button restoreButton = (Button) findViewById(R.id.btn_restore);
		restoreButton.setVisibility(View.VISIBLE);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recycleAdapter.getCheckedCount() == 0) {
					// Code 2 shows the prompt to select at least one app, and nothing is restored.
					handler.sendEmptyMessage(2);
					return;
				}
				// Restore runs only when isRooted() is true. Otherwise only an informational
				// dialog is shown.
				if (isRooted()) {
					restoreSelectedApps();
				} else {
					Dialog dialog = new FactoryDialog.Builder(context)
							.setTitle(R.string.item_label_reduce_weight)
							.setMessageResource(
									R.string.autorun_dialog_msg_root_lost)
							.setPositiveButton(R.string.btn_i_know,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).create();
					dialog.show();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressBarDialog dialog = null;

		switch (id) {
		case 1:
			// Id 1 builds a dialog titled with the backup string and stores it in progressDialog,
			// the same field that message 5 replaces. Any other id returns null.
			this.progressDialog = new ProgressBarDialog(this.context);
			this.progressDialog
					.setContentView(R.layout.appmgr_dialog_progressbar);
			this.progressDialog.setTitle(R.string.appmgr_backup_title);
			dialog = this.progressDialog;
			break;
		}

		return dialog;
	}

	final class LoadRecycleListTask extends AsyncTask {
		private PackageLister packageLister = new PackageLister(
				getAndroidContext());

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread. The result is kept in recycleList and also handed to
			// onPostExecute.
			recycleList = packageLister.listDisabled();
			Log.d("jdoe", "recycle listInfo size");
			return recycleList;
		}

		@Override
		protected void onPostExecute(Object result) {
			List listInfo = (List) result;
			Log.d("jdoe", "recycle result size");
			// Built with adapterCallback, so later size changes in the adapter arrive at the
			// handler as message 0.
			recycleAdapter = new AllAppAdapter(getAndroidContext(), listInfo,
					adapterCallback);

			Logger.logError("AppManagerRecycleActivity",
					"onPostExecute time=" + System.currentTimeMillis());

			try {
				setProgressShown(false);
				listView = (ListView) findViewById(R.id.list);
				findViewById(R.id.created).setVisibility(View.VISIBLE);
				findViewById(R.id.appmgr_bottom_tar)
						.setVisibility(View.VISIBLE);

				Logger.logDebug("AppManagerRecycleActivity",
						listInfo.toString());
				// An empty result shows the empty view in place of the list.
				if (recycleAdapter == null || recycleAdapter.isEmpty()) {
					listView.setVisibility(View.GONE);
					findViewById(R.id.list_empty_view).setVisibility(
							View.VISIBLE);
				} else {
					if (recycleAdapter.getCount() > 0) {
						listView.setAdapter(recycleAdapter);
						listView.setVisibility(View.VISIBLE);
						findViewById(R.id.list_empty_view).setVisibility(
								View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						findViewById(R.id.list_empty_view).setVisibility(
								View.VISIBLE);
					}
				}
				Animation slideInAnim = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_in_up);
				Animation slideOutAnim = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideInAnim);
				summarySwitcher.setOutAnimation(slideOutAnim);
				summarySwitcher.setText(String.valueOf(recycleAdapter
						.getCount()));
				// Schedules the root check only after the list and count are on screen.
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private AllAppAdapter.SizeListener adapterCallback = new AllAppAdapter.SizeListener() {
		@Override
		public void onSizeChanged(String newSize) {
			// Forwards the adapter's size string as message 0. handleMessage decides whether it
			// refreshes the count.
			Message msg = new Message();
			msg.obj = newSize;
			msg.what = 0;
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	};

	final class SummaryTextFactory implements ViewSwitcher.ViewFactory {
		private Context context;

		public SummaryTextFactory(Context context) {
			this.context = context;
		}

		@Override
		public final View makeView() {
			// Each TextView the switcher requests is top-aligned and drawn in the highlight color.
			TextView textView = new TextView(this.context);
			textView.setGravity(Gravity.TOP);
			textView.setTextColor(getResources().getColor(R.color.highlight));
			return textView;
		}
	}

	@Override
	protected final Intent getTargetIntent() {
		return null;
	}

	private Runnable revealRunnable = new Runnable() {
		@Override
		public void run() {
			// The tip and the content animation appear only when isRooted() returns false.
			if (!isRooted()) {
				tipLayout.setVisibility(View.VISIBLE);

				// Posting to the tip defers the height read until the now-visible tip has been
				// laid out. The height is only logged.
				tipLayout.post(new Runnable() {
					@Override
					public void run() {
						int nHeight = tipLayout.getHeight();
						Logger.logDebug("AppManagerRecycleActivity",
								"nHeight : " + nHeight + " , ds:"
										+ tipLayout.getHeight());
						TranslateAnimation animation = new TranslateAnimation(
								0, 0, 0, 0);
						animation.setDuration(3000);
						// fillAfter keeps the animation's end state on the content layout after
						// its 3 seconds.
						animation.setFillAfter(true);
						contentLayout.startAnimation(animation);
					}
				});
			}
		}
	};

	public final int restoreSelectedApps() {
		int restoreCount = 0;
		int restoredSize = 0;
		// Walks the adapter's checkedApps list. The two counters above collect how many apps were
		// enabled and their combined size.
		Iterator<AppItem> iterator = recycleAdapter.checkedApps.iterator();
		totalCount = recycleAdapter.checkedApps.size();
		Logger.logDebug("AppManagerRecycleActivity", "mgrSystemAppList.size() : " + totalCount);
		try {
			// The shell is obtained as a system service under this name and wrapped for writing
			// commands. A failure here or inside the loop lands in the catch blocks, and the
			// method then returns 0.
			ShellTerminal shellTerminal = (ShellTerminal) getAndroidContext()
					.getSystemService("galdevio_root");
			ShellCommand shellCommand = new ShellCommand(
					shellTerminal.getStream());

			// Labels are captured before the loop removes items, so the dialog can still name
			// every app that was checked.
			this.restoreNames = recycleAdapter.getCheckedLabels();
			if (restoreNames == null) {
				handler.sendEmptyMessage(2);
			} else {
				Message msg = new Message();
				msg.what = 5;
				// The message is queued, not handled now. This method runs on the main thread from
				// the click listener, so the dialog opens only after the loop ends.
				handler.sendMessage(msg);
			}

			while (iterator.hasNext()) {
				AppItem appItem = iterator.next();

				if (appItem.isChecked()) {
					shellCommand
							.run(new String[] { "pm enable ",
									appItem.getPackageName() });
					// Removing the item and notifying the adapter lets the list drop each enabled
					// app as soon as its command is written.
					recycleAdapter.remove(appItem);
					recycleAdapter.notifyDataSetChanged();
					restoreCount++;
					restoredSize += appItem.getSize();
				} else {
					restoreCount = 0;
				}
				// Flushes after every item, so each command is pushed out of the stream before the
				// next iteration.
				shellCommand.flush();
			}
			
			// Shrinks the adapter's total by the size of the enabled apps, then clears all checks.
			// For example, two apps of sizes 10 and 25 reduce it by 35.
			recycleAdapter.reduceSize(restoredSize);
			recycleAdapter.clearChecked();
			
		} catch (IOException e) {
			restoreCount = 0;
			e.printStackTrace();
		} catch (Exception e) {
			restoreCount = 0;
			e.printStackTrace();
		}

		// Returns the counter as the loop left it, or 0 after any exception.
		return restoreCount;
	}
}

/*
 * Shows the apps a background PackageLister reports as disabled in a checkable list, and
 * re-enables the checked ones through a root shell. init inflates the layout, wires the views and
 * starts LoadListTask, whose onPostExecute builds the AllAppAdapter and sends message 1 to show
 * the tip. A restore begins in startRestore, which fills labels and appCount; the handler then
 * steps through messages 5, 6 and 3. Each message 6 step enables one checked package, removes it
 * from the list and reports it to the listener through message 7. restoreItem puts an item back
 * and refreshes the count.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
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

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galdevio.app.GaldevioActivity;

public final class FrozenAppPage extends ActivityPanel {

	/**
	 * Created anew by message 5 for each restore run, and dismissed once message 6 passes the last
	 * label.
	 */
	private ProgressBarDialog progressDialog;
	/**
	 * Null until LoadListTask.onPostExecute builds it; the handler, startRestore and
	 * RestoreClickListener all read it, so they rely on loading having finished.
	 */
	AllAppAdapter adapter;
	/**
	 * Gap between restore steps: message 5 and each message 6 queue the next step 500 ms later.
	 */
	private final int delayMillis = 500;
	private ListView listView;
	private LinearLayout createdLayout;
	private LinearLayout titleTipLayout;
	private TextSwitcher summarySwitcher;
	private SummaryViewFactory viewFactory;
	private List<AppItem> disabledApps;
	/**
	 * Set by startRestore to the number of checked labels and shown in the completion toast
	 * through message 3's arg1.
	 */
	private int appCount = 0;
	/**
	 * Checked app labels captured when a restore starts; the array's length sets the progress
	 * maximum and how many steps run.
	 */
	private String[] labels = null;
	/**
	 * Restore step counter shared by messages 5 and 6; it starts at 0, and after step n the dialog
	 * shows labels[n-1].
	 */
	private int progressIndex;
	/**
	 * Static, so it holds the activity of the most recently constructed page; RestoreClickListener
	 * builds its dialog from it.
	 */
	static GaldevioActivity activity;
	private LoadListTask loadTask;
	private FrozenAppsPage.AppFrozenListener restoreListener = null;

	// 0: size changed, 1: show tip, 2: nothing selected, 3: restore finished,
	// 4: show list, 5: start restore, 6: restore next app, 7: notify listener
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Animation slideIn0 = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_in_up);
				Animation slideOut0 = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_out_down);
				// msg.obj is the size string from adapterListener, so a non-numeric string makes
				// parseLong throw NumberFormatException; only a size of 0 refreshes the count.
				long size0 = Long.parseLong(String.valueOf(msg.obj));
				if (size0 == 0) {
					summarySwitcher.setInAnimation(slideIn0);
					summarySwitcher.setOutAnimation(slideOut0);
					summarySwitcher.setText(String.valueOf(adapter.getCount()));
				}
				break;
			case 1:
				handler.postDelayed(showTipTask, 1000L);
				break;
			case 2:
				CustomToast toast = new CustomToast(getAndroidContext(),
						getActivityResources().getString(
								R.string.appmgr_check_select_one_prompt,
								getActivityResources().getString(
										R.string.system_app_restore)),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 3:
				// arg1 carries the restored count, which fills the first format argument of the
				// toast text.
				CustomToast toast2 = new CustomToast(getAndroidContext(),
						getActivityResources().getString(
								R.string.reduce_weight_toast_restore_message,
								new Object[] { msg.arg1, null }),
						Toast.LENGTH_SHORT);
				toast2.show();
				
				Animation slideIn = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_in_up);
				Animation slideOut = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideIn);
				summarySwitcher.setOutAnimation(slideOut);
				summarySwitcher.setText(String.valueOf(adapter.getCount()));
				
				// Also switches between the list and the empty view, so restoring the last app
				// leaves the empty view showing.
				updateSummary();
				
				break;
			case 4:
				Animation slideIn1 = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_in_up);
				Animation slideOut1 = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideIn1);
				summarySwitcher.setOutAnimation(slideOut1);
				summarySwitcher.setText(String.valueOf(adapter.getCount()));
				// The list is attached and shown only when it has at least one app; an empty
				// adapter leaves the current visibility unchanged.
				if ((adapter != null) && (adapter.getCount() > 0)) {
					listView.setAdapter(adapter);
					listView.setVisibility(View.VISIBLE);
					findContentView(R.id.list_empty_view)
							.setVisibility(View.GONE);
				}
				break;
			case 5:
				progressDialog = new ProgressBarDialog(activity);
				progressDialog.show();
				progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog
						.setTitle(R.string.appmgr_app_restore_dialog_title);
				// Progress runs from 0 to labels.length, one unit per app.
				progressDialog.setMax(labels.length);
				progressIndex = 0;
				progressDialog.setProgress(progressIndex);
				progressDialog.setMessage(getActivityResources().getString(
						R.string.appmgr_app_restore_dialog_title)
						+ "\""
						+ labels[progressIndex] + "\"");
				sendMessageDelayed(obtainMessage(6), delayMillis);
				break;
			case 6:
				progressIndex += 1;
				Log.d("AppMgrHasFrozenPage", "mprogress=" + progressIndex
						+ " mLabels.length=" + labels.length);
				// Ends once the index passes labels.length. With two labels: step 1 shows
				// labels[0], step 2 shows labels[1], and step 3 has index 3 > 2, so it clears the
				// checks, dismisses the dialog and sends message 3 with arg1 = 2.
				if (progressIndex > labels.length) {
					adapter.clearChecked();
					progressDialog.dismiss();
					Message doneMsg = new Message();
					doneMsg.arg1 = appCount;
					doneMsg.what = 3;
					handler.sendMessage(doneMsg);
				} else {
					progressDialog.updateProgress(progressIndex);
					progressDialog.setCurrentAppName(getActivityResources()
							.getString(R.string.appmgr_app_restore_dialog_title)
							+ "\""
							+ labels[(progressIndex - 1)] + "\"");
					// Takes the first entry in checkedApps that is still checked; if none is
					// found, the handler returns without queueing another step.
					Iterator<AppItem> iterator = adapter.checkedApps.iterator();
					AppItem info;
					do {
						if (!iterator.hasNext())
							return;
						info = iterator.next();
					} while (!info.isChecked());
					enablePackage(info.getPackageName());
					Message restoredMsg = new Message();
					restoredMsg.obj = info;
					restoredMsg.what = 7;
					handler.sendMessage(restoredMsg);
					// The next step is queued with a delay before the item is removed, so the
					// following step sees the list without it.
					sendMessageDelayed(obtainMessage(6), delayMillis);
					adapter.remove(info);
					adapter.notifyDataSetChanged();
				}
				break;
			case 7:
				// Hands each restored item to the listener passed to the constructor.
				restoreListener.onAppSelected((AppItem) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Puts an item back in the list unchecked, then refreshes the count and the list or empty
	 * view.
	 */
	public final void restoreItem(AppItem appItem) {
		if(appItem.isChecked()){
			appItem.setChecked(false);
		}
		this.adapter.addApp(appItem);
		this.adapter.notifyDataSetChanged();
		updateSummary();
	}

	/**
	 * Writes the adapter count into the switcher, then shows the list when the count is above 0
	 * and the empty view otherwise.
	 */
	private void updateSummary() {
		summarySwitcher.setText(String.valueOf(adapter.getCount()));
		if (adapter.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
			findContentView(R.id.list_empty_view).setVisibility(
					View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			findContentView(R.id.list_empty_view).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Runs 1 s after message 1; the height is read inside post() so that it is taken after the
	 * now-visible tip has been laid out.
	 */
	private Runnable showTipTask = new Runnable() {
		@Override
		public final void run() {
			// The tip is shown only when isRooted() is false.
			if (!isRooted()) {
				titleTipLayout.setVisibility(View.VISIBLE);
				titleTipLayout.post(new Runnable() {
					@Override
					public final void run() {
						int nHeight = titleTipLayout.getHeight();
						Logger.logDebug("AppMgrHasFrozenPage", "nHeight : "
								+ nHeight + " , ds:" + titleTipLayout.getHeight());

						// All offsets are zero, so createdLayout stays in place for the whole 3 s
						// animation.
						TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
						animation.setDuration(3000);
						animation.setFillAfter(true);
						createdLayout.startAnimation(animation);
					}
				});
			}
		}
	};

	public FrozenAppPage(GaldevioActivity activity,
			FrozenAppsPage.AppFrozenListener listener) {
		super(activity);
		FrozenAppPage.activity = activity;
		restoreListener = listener;
	}

	/**
	 * Forwards the adapter's size string as message 0, so the switcher update runs on the
	 * handler's thread rather than the caller's.
	 */
	private AllAppAdapter.SizeListener adapterListener = new AllAppAdapter.SizeListener() {
		@Override
		public final void onSizeChanged(String size) {
			Message m = new Message();
			m.obj = size;
			m.what = 0;
			if (handler != null)
				handler.sendMessage(m);
		}
	};

	@Override
	public final void setLoading(boolean loading) {}

	@Override
	public final void init() {
		// The load task starts before the views are looked up; onPostExecute runs on the main
		// thread, so when init runs there too, the fields below are set before it reads them.
		inflateContent(R.layout.appmgr_page_app_frozen);
		showProgress(true);
		loadTask = new LoadListTask();
		loadTask.execute(new Void[0]);
		TextView headview = (TextView) findContentView(R.id.system_app_recycle_count);
		headview.setVisibility(View.VISIBLE);
		viewFactory = new SummaryViewFactory(getAndroidContext());
		listView = (ListView) findContentView(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The view tag is only logged; the check is toggled by list position.
				AppItem item = (AppItem) view.getTag();
				Logger.logInfo("AppMgrHasFrozenPage",
						"onItemClick()...item=" + item + "--position="
								+ position);
				adapter.toggleChecked(position);
			}
		});
		createdLayout = (LinearLayout) findContentView(R.id.created);
		titleTipLayout = (LinearLayout) findContentView(R.id.title_bar_tip_layout);
		summarySwitcher = (TextSwitcher) findContentView(R.id.system_app_summary);
		summarySwitcher.setFactory(viewFactory);

		// The restore button hands this page to RestoreClickListener, which checks the selection
		// and root before calling startRestore.
		Button btnRestore = (Button) findContentView(R.id.btn_restore);
		btnRestore.setVisibility(View.VISIBLE);
		btnRestore.setOnClickListener(new RestoreClickListener(this));
	}

	/**
	 * Raw AsyncTask: the disabled-app list is loaded off the main thread and applied to the views
	 * in onPostExecute.
	 */
	private final class LoadListTask extends AsyncTask {
		private PackageLister loader = new PackageLister(getAndroidContext());

		private LoadListTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			
			// Also stored in disabledApps, which is written here on the background thread.
			disabledApps = this.loader.listDisabled();
			Log.d("yhh","recycle listInfo size");
			return disabledApps;
		}

		@Override
		protected final void onPostExecute(Object result) {
			List<AppItem> listInfo = (List) result;
			Log.d("yhh","recycle result size");
			// A null result becomes an empty list, so an adapter is still built and the empty view
			// is shown.
			if (listInfo == null) {
				listInfo = new ArrayList<AppItem>();
			}
			FrozenAppPage.this.adapter = new AllAppAdapter(getAndroidContext(),
					listInfo, adapterListener);
			Logger.logError("AppMgrHasFrozenPage",
					"onPostExecute time=" + System.currentTimeMillis());
			try {
				showProgress(false);
				FrozenAppPage.this.listView = ((ListView) findContentView(R.id.list));
				findContentView(R.id.created).setVisibility(View.VISIBLE);
				findContentView(R.id.appmgr_bottom_tar).setVisibility(View.VISIBLE);
				FrozenAppPage.this.listView.setAdapter(adapter);
				Logger.logDebug("AppMgrHasFrozenPage", listInfo.toString());
				if ((adapter == null) || (adapter.isEmpty())) {
					listView.setVisibility(View.GONE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.VISIBLE);
				} else if (adapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.VISIBLE);
				}
				Animation slideIn = AnimationUtils.loadAnimation(getAndroidContext(),
						R.anim.slide_in_up);
				Animation slideOut = AnimationUtils.loadAnimation(
						getAndroidContext(), R.anim.slide_out_down);
				summarySwitcher.setInAnimation(slideIn);
				summarySwitcher.setOutAnimation(slideOut);
				summarySwitcher.setText(String.valueOf(adapter.getCount()));
				// Message 1 schedules the tip 1 s later, after the list is in place.
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Supplies the TextViews that the summary TextSwitcher swaps between when its text changes,
	 * each with top gravity and the highlight colour.
	 */
	final class SummaryViewFactory implements ViewSwitcher.ViewFactory {
		private Context context;

		public SummaryViewFactory(Context context) {
			this.context = context;
		}

		@Override
		public final View makeView() {
			TextView textView = new TextView(this.context);
			textView.setGravity(Gravity.TOP);
			textView.setTextColor(getActivityResources().getColor(
					R.color.highlight));
			return textView;
		}
	}
	
	/**
	 * Runs "pm enable" through the "galdevio_root" shell service; returns false if any exception is
	 * thrown.
	 */
	public final boolean enablePackage(String pkgName) {
		// The result reports only whether an exception was thrown, not the outcome of the command
		// itself.
		boolean succeeded = true;
		try {
			ShellTerminal terminal = (ShellTerminal) getAndroidContext().getSystemService("galdevio_root");
			ShellCommand shell = new ShellCommand(terminal.openSession());
			Log.d("unfreeze", "pm enable " + pkgName);
			shell.add(new String[] { "pm enable ", pkgName }).run();
			shell.close();
		} catch (IOException e) {
			e.printStackTrace();
			succeeded = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			succeeded = false;
		}
		return succeeded;
	}
	
	public final void startRestore() {
		// This first count is only logged; it is replaced by the number of labels below.
		appCount = this.adapter.checkedApps.size();
		Logger.logDebug("AppMgrHasFrozenPage", "mgrSystemAppList.size() : "
				+ appCount);
		labels = adapter.getCheckedLabels();
		// A null label array means nothing is selected, so message 2 shows the select-one prompt.
		if (labels == null) {
			handler.sendEmptyMessage(2);
		} else {
			appCount = labels.length;
			Message m = new Message();
			m.what = 5;
			handler.sendMessage(m);
		}
	}
	
	/**
	 * Callback that receives one restored app item.
	 */
	public interface RestoreListener {
		void onItemRestore(AppItem appItem);
	}
}

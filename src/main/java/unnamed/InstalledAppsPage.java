/*
 * Shows a checkable list of APK files on storage, deletes the checked files after a confirmation
 * dialog, and keeps the total byte size of the selection in an animated TextSwitcher. init
 * inflates the layout, wires the delete button and creates the Handler; setInstalledList then
 * builds the SdcardApkAdapter, marks copies that repeat both package name and version code, and
 * binds the list, title and empty view. selectedSize is shared state: item clicks,
 * CheckAllListener and deletion adjust it step by step, and updateSelectedSize recomputes it from
 * scratch. onItemUpdated and onItemsUpdated remove entries of a matching package, pass each one
 * through the Handler to the ApkActionListener, and then append the new entries.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lenovo.optimizer.R;
import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import galdevio.android.filesystem.ApkInfo;
import galdevio.app.GaldevioActivity;
import unnamed.NotInstallPage.ApkActionListener;

/**
 * 已安装Tab页面
 */
public final class InstalledAppsPage extends ActivityPanel {
	/**
	 * Created in init; passes an ApkInfo carried in a what==0 message to the listener on the
	 * Handler's looper.
	 */
	private Handler handler;
	/**
	 * The constructor gives it a placeholder with null data; setInstalledList replaces it with a
	 * fresh adapter over the loaded list.
	 */
	SdcardApkAdapter adapter = null;
	private ApkActionListener listener = null;
	/**
	 * Looked up on the first setInstalledList call only, then reused on every later load.
	 */
	TextSwitcher sizeSwitcher = null;
	/**
	 * Sum in bytes of the file sizes of checked entries, shown through Formatter.formatFileSize.
	 */
	Long selectedSize = 0L;
	private HashMap<String, Integer> installedVersions = null;
	/**
	 * Set by setInstalledList; onSelectModeChanged and resetSelection do nothing while it is
	 * false.
	 */
	private boolean dataLoaded = false;
	GaldevioActivity activity;

	/**
	 * Keeps the activity for dialogs and animations; the listener receives entries that an updated
	 * item displaces.
	 */
	public InstalledAppsPage(GaldevioActivity activity,
			ApkActionListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		adapter = new SdcardApkAdapter(activity, null, new CheckAllListener());
	}

	@Override
	public final void setLoading(boolean isLoading) {

	}

	@Override
	public final void init() {
		// 隐藏"安装"按钮
		inflateContent(R.layout.appmgr_page_app_install_fragment);
		// The shared layout carries an install button that this page hides, so delete is the only
		// action.
		findContentView(R.id.btn_install).setVisibility(View.GONE);

		/**
		 * 绑定"删除"按钮监听器
		 */

		findContentView(R.id.btn_delete).setOnClickListener(
				new View.OnClickListener() {
					public final void onClick(View v) {
						// With nothing checked, a toast is shown instead of the confirmation
						// dialog.
						if (getSelectedCount() == 0) {
							CustomToast toast = new CustomToast(
									getAndroidContext(),
									R.string.appmgr_no_target_to_delete,
									Toast.LENGTH_LONG);
							toast.show();

						} else {
							FactoryDialog.Builder builder = null;
							Logger.logDebug("AppMgrHasInstalledPage",
									"getDeleteConfirmDialog() start");
							// 删除用户勾选的apk
							builder = new FactoryDialog.Builder(activity);
							// The message is formatted with the checked count, so 3 checked
							// entries put 3 into the confirmation text.
							builder.setTitle(R.string.appmgr_confirm_delete_title)
									.setMessage(
											getActivityResources()
													.getString(
															R.string.appmgr_popup_delete_confirm_message,
															getSelectedCount()))
									.setPositiveButton(
											R.string.dialog_yes,
											new DialogInterface.OnClickListener() {
												public final void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
													Logger.logDebug(
															"AppMgrHasInstalledPage",
															"deleteApkFromSDCard() start");
													ApkInfo apkTemp = null;
													ArrayList<ApkInfo> list = new ArrayList<ApkInfo>();
													long size = 0;
													// A checked entry is deleted and counted only if its
													// file still exists, so a checked entry whose file
													// is already gone stays in the list and adds nothing
													// to size.
													for (int i = 0; i < adapter
															.getCount(); i++) {
														apkTemp = adapter
																.getItem(i);
														if (apkTemp.isChecked()) {
															File f = new File(
																	apkTemp.getPath());
															Logger.logDebug(
																	"AppMgrHasInstalledPage",
																	"delete() = "
																			+ apkTemp
																					.getPath());
															if (f.exists()) {
																list.add(apkTemp);
																size += apkTemp
																		.getFileSize();
																f.delete();
																Logger.logDebug(
																		"AppMgrHasInstalledPage",
																		"delete() end ");
															}

														}

													}

													// Entries are removed after the scan so that the
													// indices used while scanning the adapter do not
													// shift.
													for (ApkInfo info : list) {
														adapter.remove(info);
													}
													// For two deleted files of 1,048,576 and 524,288
													// bytes, the tip gets the count 2 and the formatted
													// size of 1,572,864 bytes.
													String msg = getActivityResources()
															.getString(
																	R.string.appmgr_delete_opti_cache_tip,
																	Integer.valueOf(list
																			.size()),
																	Formatter
																			.formatFileSize(
																					getAndroidContext(),
																					size));
													CustomToast toast = new CustomToast(
															getAndroidContext(), msg,
															Toast.LENGTH_LONG);
													toast.show();
													// Every entry that was deleted has left the list, so
													// the shown total restarts at zero.
													selectedSize = 0L;
													sizeSwitcher
															.setText(Formatter
																	.formatFileSize(
																			getAndroidContext(),
																			selectedSize.longValue()));
													list.clear();
													adapter.notifyDataSetChanged();
													// Switches to the empty view if nothing is left and
													// rewrites the count in the title.
													refreshEmptyState();
													Logger.logDebug(
															"AppMgrHasInstalledPage",
															"deleteApkFromSDCard() end");
												}
											})
									.setNegativeButton(
											R.string.dialog_cancel,
											new DialogInterface.OnClickListener() {
												public final void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											});
							Dialog d = builder.create();
							d.show();
							Logger.logDebug("AppMgrHasInstalledPage",
									"getDeleteConfirmDialog() end");

						}

					}
				});

		/**
		 * 用于更新可升级的项
		 */
		handler = new Handler() {

			public final void handleMessage(Message msg) {
				// Only what 0 is handled; messages with any other code are ignored.
				switch (msg.what) {
				case 0:
					listener.onApkAction((ApkInfo) msg.obj);
					break;
				}
			}
		};
	}

	/**
	 * 设置"已安装"列表
	 * 
	 * @param installedList
	 */
	public final void setInstalledList(ArrayList<ApkInfo> installedList) {
		Logger.logInfo("AppMgrHasInstalledPage",
				"setDuplicateStatus begin");
		// A null or empty list skips duplicate marking, but the adapter below is still built from
		// it.
		if (installedList == null || installedList.isEmpty()) {

		} else {

			List<ApkInfo> tempList = new ArrayList<ApkInfo>();
			// filterByVersion returns every entry with this package and version code, this one
			// included, so a size above 1 means another copy exists; each copy is marked, so two
			// copies of a package at version 5 are both marked, while versions 5 and 6 leave both
			// unmarked.
			for (ApkInfo info : installedList) {
				tempList = filterByVersion(info.getPackageName(),
						info.getVersionCode(), installedList);

				if (tempList.size() > 1) {
					info.markDeleted();
				}
			}
			Logger.logInfo("AppMgrHasInstalledPage", "setDuplicateStatus end");

		}

		// A new CheckAllListener comes with each adapter, so it sees the current adapter through
		// the outer field.
		adapter = new SdcardApkAdapter(activity, installedList,
				new CheckAllListener());
		dataLoaded = true;

		LinearLayout content = (LinearLayout) findContentView(R.id.content);
		if (content.getVisibility() == View.INVISIBLE) {
			content.setVisibility(View.VISIBLE);
		}

		final ListView installList = (ListView) findContentView(R.id.install_list);
		installList.setAdapter(adapter);
		installList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Adjusts the total step by step: checking a 2,000-byte entry adds 2,000, and
			// unchecking it takes 2,000 away.
			public final void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				adapter.toggleChecked(position);

				if (adapter.getItem(position).isChecked()) {
					selectedSize += adapter.getItem(position)
							.getFileSize();
				} else {
					selectedSize -= adapter.getItem(position)
							.getFileSize();
				}

				sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(),
						selectedSize));

			}
		});

		View listBar = findContentView(R.id.notinstall_list_bar);
		View buttonBar = findContentView(R.id.button_bar);

		TextView titleView = (TextView) findContentView(R.id.install_title);

		CountTextFactory textFactory = new CountTextFactory(activity);
		// setFactory adds the switcher's two child views, so it runs only on the first load.
		if (sizeSwitcher == null) {
			sizeSwitcher = (TextSwitcher) findContentView(R.id.install_count);
			sizeSwitcher.setFactory(textFactory);

		}

		// An empty list hides the list, the list bar and the button bar and shows the empty text
		// in their place.
		if (adapter == null || adapter.getCount() == 0) {
			LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
			emptyView.setVisibility(View.VISIBLE);
			TextView emptyTextView = (TextView) findContentView(R.id.empty_view_textview);
			emptyTextView
					.setText(R.string.appmgr_apks_manager_installed_list_empty);
			installList.setVisibility(View.GONE);
			listBar.setVisibility(View.GONE);
			buttonBar.setVisibility(View.GONE);

		} else {
			String title = getAndroidContext().getString(
					R.string.appmgr_install_title_installed,
					String.valueOf(adapter.getCount()));
			HighlightText hl = new HighlightText(title);
			// Colours the title from character index 4 to its end; a 12-character title is
			// highlighted over indices 4 to 11.
			hl.setColorSpan(getActivityResources().getColor(R.color.highlight),
					4, title.length());
			titleView.setText(hl.toSpannable());
		}

		Animation inAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.slide_in_up);
		Animation outAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.slide_out_down);
		// The slide animations apply to each later setText on the switcher.
		sizeSwitcher.setInAnimation(inAnimation);
		sizeSwitcher.setOutAnimation(outAnimation);

		// The total restarts at zero for the newly bound adapter.
		selectedSize = 0L;
		sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), 0));

	}

	/**
	 * Mode 4 checks entries by their flags; any other mode unchecks everything; the total is then
	 * recomputed from the checkmarks.
	 */
	public final void onSelectModeChanged(final int selectMode) {
		if (dataLoaded) {
			selectByType(selectMode);
			updateSelectedSize();
		}
	}

	public final void resetSelection() {
		if (dataLoaded) {
			// Sorts before selecting, because selectByType treats each run of adjacent entries
			// that share a package name as one group.
			adapter.sortByFlag();
			selectByType(4);
			updateSelectedSize();
		}
	}

	private void selectByType(final int selectMode) {
		// In each run the first entry is left unchecked and later ones are checked only when their
		// flags equal 4; for A(flags 4), A(flags 4), B(flags 0) only the second A ends up checked.
		if(selectMode == 4){
			String packageName = "";
			for (int i = 0; i < adapter.getCount(); i++) {
				if(packageName.equals(adapter.getItem(i).getPackageName())){
					if (adapter.getItem(i).getFlags() == selectMode){
						adapter.getItem(i).setChecked(true);
					}else{
						adapter.getItem(i).setChecked(false);
					}
				}else{
					packageName = adapter.getItem(i).getPackageName();
					adapter.getItem(i).setChecked(false);
				}
			}
		}else{
			adapter.checkAll(false);
		}
	}

	/**
	 * A full recount, which replaces whatever the step-by-step updates had built up.
	 */
	private void updateSelectedSize() {
		selectedSize = 0L;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).isChecked()) {
				selectedSize += adapter.getItem(i).getFileSize();
			}
		}
		sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(),
				selectedSize));
	}

	/**
	 * 用新的apk替换列表中同包名的条目
	 * 
	 * @param apkInfo
	 */
	public final void onItemUpdated(ApkInfo apkInfo) {
		// A null entry is ignored.
		if (apkInfo != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				ApkInfo temp = adapter.getItem(i);
				String packageName = temp.getPackageName();
				// A matching entry gets status 1 when its version code is higher than the new one,
				// 2 when lower, and keeps its status when equal.
				if (packageName.equals(apkInfo.getPackageName())) {

					if (temp.getVersionCode() > apkInfo.getVersionCode()) {
						temp.setStatus(1);
					} else if (temp.getVersionCode() < apkInfo.getVersionCode()) {
						temp.setStatus(2);
					}

					// Without a listener, matching entries are neither forwarded nor removed.
					if (listener != null) {
						// Sent through the Handler so that the listener runs on the Handler's
						// looper rather than inside this loop.
						Message message = new Message();
						message.obj = temp;
						message.what = 0;
						if (handler != null) {
							handler.sendMessage(message);
						}
						adapter.remove(adapter.findByPackage(packageName));
						adapter.notifyDataSetChanged();
						// Every entry of the package is handled; the next one has moved into this index.
						i--;

					}
				}
			}

			// Runs when the list is empty before the new entry is added: it hides the empty view,
			// rebinds the list click handling, shows the list and bars, and resets the title and
			// total.
			if (adapter == null || adapter.getCount() == 0) {
				LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
				emptyView.setVisibility(View.GONE);
				final ListView installList = (ListView) findContentView(R.id.install_list);
				installList.setAdapter(adapter);
				installList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public final void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						adapter.toggleChecked(position);

						if (adapter.getItem(position).isChecked()) {
							selectedSize += adapter.getItem(position)
									.getFileSize();
						} else {
							selectedSize -= adapter.getItem(position)
									.getFileSize();
						}

						sizeSwitcher.setText(Formatter.formatFileSize(
								getAndroidContext(), selectedSize));

					}
				});

				View listBar = findContentView(R.id.notinstall_list_bar);
				View buttonBar = findContentView(R.id.button_bar);

				TextView titleView = (TextView) findContentView(R.id.install_title);
				installList.setVisibility(View.VISIBLE);
				listBar.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				String title = getAndroidContext().getString(
						R.string.appmgr_install_title_installed,
						String.valueOf(adapter.getCount()));
				HighlightText hl = new HighlightText(title);
				hl.setColorSpan(
						getActivityResources().getColor(R.color.highlight), 4,
						title.length());
				titleView.setText(hl.toSpannable());

				selectedSize = 0L;
				sizeSwitcher.setText(Formatter
						.formatFileSize(getAndroidContext(), 0));
			}
			// The new entry is appended whether or not a match was found; refreshEmptyState then
			// updates the count in the title.
			adapter.addItem(apkInfo);
			adapter.notifyDataSetChanged();
			refreshEmptyState();
		}
	}

	/**
	 * Batch form of onItemUpdated; an empty list returns at once.
	 */
	public final void onItemsUpdated(List<ApkInfo> apkList) {
		if (apkList.isEmpty() || apkList.size() == 0) {
			return;
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			ApkInfo temp = adapter.getItem(i);
			String packageName = temp.getPackageName();
			// Only the first element's package name and version code are compared, so the batch is
			// handled as one package.
			if (packageName.equals(apkList.get(0).getPackageName())) {
				
				if (temp.getVersionCode() > apkList.get(0).getVersionCode()) {
					temp.setStatus(1);
				} else if (temp.getVersionCode() < apkList.get(0).getVersionCode()) {
					temp.setStatus(2);
				}

				if (listener != null) {
					Message message = new Message();
					message.obj = temp;
					message.what = 0;
					if (handler != null) {
						handler.sendMessage(message);
					}
					adapter.remove(adapter.findByPackage(packageName));
					adapter.notifyDataSetChanged();
					// The next entry has moved into this index.
					i--;

				}
			}
		}
		// Runs when the list is empty, and prepares the list, bars, title and total just as
		// onItemUpdated does.
		if (adapter == null || adapter.getCount() == 0) {
			LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
			emptyView.setVisibility(View.GONE);
			final ListView installList = (ListView) findContentView(R.id.install_list);
			installList.setAdapter(adapter);
			installList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public final void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {

					adapter.toggleChecked(position);

					if (adapter.getItem(position).isChecked()) {
						selectedSize += adapter.getItem(position)
								.getFileSize();
					} else {
						selectedSize -= adapter.getItem(position)
								.getFileSize();
					}

					sizeSwitcher.setText(Formatter.formatFileSize(
							getAndroidContext(), selectedSize));

				}
			});

			View listBar = findContentView(R.id.notinstall_list_bar);
			View buttonBar = findContentView(R.id.button_bar);

			TextView titleView = (TextView) findContentView(R.id.install_title);
			installList.setVisibility(View.VISIBLE);
			listBar.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
			String title = getAndroidContext().getString(
					R.string.appmgr_install_title_installed,
					String.valueOf(adapter.getCount()));
			HighlightText hl = new HighlightText(title);
			hl.setColorSpan(
					getActivityResources().getColor(R.color.highlight), 4,
					title.length());
			titleView.setText(hl.toSpannable());

			selectedSize = 0L;
			sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), 0));
		}

		// Every entry of the batch is appended, and the list is then refreshed once.
		for (ApkInfo info : apkList) {
			adapter.addItem(info);
		}
		adapter.notifyDataSetChanged();
		refreshEmptyState();
	}

	/**
	 * With a total of zero, all checkmarks are cleared so the list agrees with the shown size.
	 */
	public final void clearSelectionIfEmpty() {
		if (selectedSize == 0L) {
			adapter.checkAll(false);
		}
	}

	/**
	 * Drives the select-all checkbox; the checkbox is looked up when the listener is constructed,
	 * so the content view must already hold it.
	 */
	public final class CheckAllListener implements View.OnClickListener {

		private CheckBox checkAll = (CheckBox) findContentView(R.id.checkbox_select_all);

		public CheckAllListener() {

			// ACTION_UP is consumed here, so the checkbox's own click handling does not toggle it
			// a second time; other actions return false and pass on.
			checkAll.setOnTouchListener(new View.OnTouchListener() {
				private boolean busy = false;

				public boolean onTouch(View v, MotionEvent event) {
					boolean result = true;

					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (!busy && adapter != null) {
							// Guards against a second toggle while the adapter is still checking
							// or unchecking its items.
							busy = true;
							boolean isChecked = !checkAll.isChecked();
							checkAll.setChecked(isChecked);
							adapter.checkAll(isChecked);
							busy = false;
							// Checking all sets the total to the adapter's total size; unchecking
							// all sets it to zero.
							if(isChecked){
								selectedSize = adapter.getTotalSize();
							}else{
								selectedSize = 0L;
							}
							sizeSwitcher.setText(Formatter.formatFileSize(
									getAndroidContext(), selectedSize));

						}
						break;
					default:
						result = false;
					}
					return result;
				}
			});

		}

		/**
		 * Sets the checkbox from whether the adapter reports every entry as checked.
		 */
		public final void updateCheckAllState() {

			if (adapter != null) {
				boolean isChecked = adapter.isAllChecked();
				checkAll.setChecked(isChecked);
			}

		}

		/**
		 * Adds or subtracts one entry's size, as the list's own item clicks do.
		 */
		public final void onItemCheckChanged(final boolean isChecked,
				Long fileSize) {
			if (adapter != null) {
				if (isChecked) {
					selectedSize += fileSize;
				} else {
					selectedSize -= fileSize;
				}
				sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(),
						selectedSize));
			}
		}

		/**
		 * A click only brings the select-all checkbox in line with the adapter.
		 */
		public final void onClick(View v) {
			updateCheckAllState();
		}
	}

	/**
	 * Callback shape for batch updates, single updates and a selection reset, matching
	 * onItemsUpdated, onItemUpdated and resetSelection.
	 */
	public interface SelectionCallback {

		public void onItemsChanged(List<ApkInfo> apkList);

		public void onItemChanged(ApkInfo apkInfo);

		public void onSelectionReset();
	}

	/**
	 * The empty view is shown only when no entries remain; the title count is rewritten in both
	 * cases.
	 */
	final void refreshEmptyState() {
		if (adapter == null || adapter.getCount() == 0) {
			LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
			ListView installList = (ListView) findContentView(R.id.install_list);
			View listBar = findContentView(R.id.notinstall_list_bar);
			View buttonBar = findContentView(R.id.button_bar);
			emptyView.setVisibility(View.VISIBLE);
			TextView emptyTextView = (TextView) findContentView(R.id.empty_view_textview);
			emptyTextView
					.setText(R.string.appmgr_apks_manager_installed_list_empty);
			installList.setVisibility(View.GONE);
			listBar.setVisibility(View.GONE);
			buttonBar.setVisibility(View.GONE);
		}
		TextView titleView = (TextView) findContentView(R.id.install_title);
		String title = getAndroidContext().getString(
				R.string.appmgr_install_title_installed,
				String.valueOf(adapter.getCount()));
		HighlightText hl = new HighlightText(title);
		hl.setColorSpan(getActivityResources().getColor(R.color.highlight), 4,
				title.length());
		titleView.setText(hl.toSpannable());
	}

	/**
	 * Counts checked entries; a null adapter gives 0.
	 */
	final int getSelectedCount() {
		int selectedCount = 0;
		if (adapter == null) {
			selectedCount = 0;
		} else {

			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).isChecked()) {
					selectedCount++;
				}

			}
		}
		return selectedCount;
	}

	/**
	 * Collects entries with the given package name, then drops those with a different version
	 * code; Iterator.remove avoids a ConcurrentModificationException during the drop.
	 */
	private static List<ApkInfo> filterByVersion(String packageName,
			int versionCode, ArrayList<ApkInfo> list) {
		List<ApkInfo> infos = new ArrayList<ApkInfo>();
		for (int i = 0; i < list.size(); i++) {
			if (packageName.equals(list.get(i).getPackageName())) {
				infos.add(list.get(i));
			}
		}
		if (!infos.isEmpty()) {
			for (Iterator<ApkInfo> it = infos.iterator(); it.hasNext();) {
				ApkInfo info = it.next();
				if (info.getVersionCode() == versionCode) {
					continue;
				} else {
					it.remove();
				}
			}

		}
		return infos;
	}

	/**
	 * Makes the TextViews that the size switcher shows and animates between.
	 */
	public final class CountTextFactory implements ViewSwitcher.ViewFactory {
		private Context context;

		public CountTextFactory(Context context) {
			super();
			this.context = context;
		}

		@Override
		public final View makeView() {
			TextView t = new TextView(context);
			t.setGravity(Gravity.TOP);
			// The highlight colour comes from the activity resources, not from the stored context.
			t.setTextColor(getActivityResources().getColor(R.color.highlight));
			return t;
		}

	}
}

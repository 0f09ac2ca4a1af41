/*
 * Builds the page that lists installed apps as a list or a grid and lets the user back up the
 * checked apps' APKs to external storage or uninstall them. init wires the views and buttons,
 * loads the leftover-file definitions and starts PackageLoadTask, whose onPostExecute attaches the
 * adapter and registers the package-removed receiver. Backup and uninstall run on plain threads
 * and report through the handler by message code, sharing progress, backupCount, uninstallCount
 * and progressDialog with it. Removal broadcasts feed the same handler, which updates the adapter,
 * the whitelist database and the counters in the title bar.
 */
package com.lenovo.optimizer;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.NotificationHelper;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.database.WhiteListDatabase;
import com.lenovo.optimizer.database.WhiteListTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.app.GaldevioActivity;

import unnamed.ApkCopier;
import unnamed.AppItem;
import unnamed.FileUtils;
import unnamed.Filter;
import unnamed.Logger;
import unnamed.OptimizerException;
import unnamed.PackageLister;
import unnamed.RemnantItem;
import unnamed.RootChecker;
import unnamed.UserAppAdapter;
import unnamed.XmlDatabaseDefinition;

public final class UserAppPage extends ActivityPanel {

	/**
	 * Message codes for the handler: the worker threads, the receiver and the size callback post
	 * these so that the views and the dialog are changed in handleMessage.
	 */
	private static final int BACKUP_FINISHED = 1;
	private static final int BACKUP_NO_EXIST_SDCARD = 2;
	private static final int BACKUP_NO_ENOUGH = 3;
	private static final int THRIFT_SPACE_SIZE = 4;
	private static final int UNINSTALL_SUCCESSED = 5;
	private static final int UNINSTALL_FAILURE = 6;
	private static final int BACKUP_PROGRESS_START = 7;
	private static final int BACKUP_PROGRESS_ING = 8;
	private static final int BACKUP_FAILURE = 9;
	private static final int UNINSTALL_PROGRESS_START = 10;
	private static final int UNINSTALL_PROGRESS_ING = 11;
	private static final int CHECK_SELECT_BACKUP = 12;
	private static final int CHECK_SELECT_UNINSTALL = 13;
	private static final int UNINSTALL_NO_PROGRESS = 15;

	/**
	 * Relative to the external storage root; the backup button creates it, and the backup finished
	 * toast shows this relative form, not the absolute path.
	 */
	private static final String APK_BACKUP_PATH = "safecenter/app/";

	/**
	 * Replaced on each initView call, so only the latest load task is held.
	 */
	private PackageLoadTask loadTask;

	private static final String TAG = "AppMgrUninstallActivity";

	private RootChecker rootHelper;

	/**
	 * Filled by the first PackageLoadTask and kept; later loads, such as a switch between list and
	 * grid, reuse it and only build a new adapter.
	 */
	public List<AppItem> appList;
	/**
	 * Leftover-file definitions read from an asset in init; uninstallDataPackages consults them
	 * only after a root uninstall succeeds.
	 */
	private List<RemnantItem> trashCleaners;
	private Context context;
	/**
	 * Created on the first registration and reused by each later one.
	 */
	private PackageRemovedReceiver packageRemovedReceiver;

	private UserAppAdapter adapter;
	private RelativeLayout titleBarLayout;
	private TextSwitcher installedCountView;
	private TextSwitcher thriftSpaceCountView;
	private LinearLayout thriftSpaceLayout;
	private LinearLayout installLayout;
	private TextSwitcher storageView;

	private String uninstalledLabel; // 欲卸载应用名称
	private String backupPath;

	private int progress; // 进度
	private int sequenceFlag = 0; // 排列方式，0 显示列表；否则显示grid
	private int backupCount; // 备份总数
	private int uninstallCount; // 卸载总数
	private long uninstallSize; // 卸载应用大小

	private ProgressBarDialog progressDialog;
	private ListView listView;
	private GridView gridView;
	/**
	 * Set in init from the running platform; uninstallDataPackages and the receiver compare it
	 * with Honeycomb (API 11) to choose how progress is reported.
	 */
	private static int sdkVersion = 0;

	/**
	 * The flag given here lasts only until init, which replaces it with the value stored in the
	 * preferences.
	 */
	public UserAppPage(GaldevioActivity activity, int appSequenceFlag) {
		super(activity);
		context = activity.getAndroidContext();
		Log.d(TAG, "AppManagerUserActivity appSequenceFlag : " + appSequenceFlag);
		sequenceFlag = appSequenceFlag;
	}

	@Override
	public void init() {
		inflateContent(R.layout.appmgr_page_user_app);
		showProgress(true);
		// The checked-app set is static in the adapter, so it is cleared first to drop selections
		// made on an earlier instance of the page.
		UserAppAdapter.checkedApps.clear();
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"appmanager_setting", Context.MODE_PRIVATE);
		// 0 shows the list, any other value the grid; the stored value overrides the constructor
		// argument.
		sequenceFlag = preferences.getInt("appmgr_sequence", 0);
		Log.d(TAG, "onCreatePage appSequenceFlag : " + sequenceFlag);
		initView(sequenceFlag, false);
		viewFactory = new TextViewFactory(getActivity());
		titleBarLayout = (RelativeLayout) findContentView(R.id.title_bar_info_layout);
		thriftSpaceLayout = (LinearLayout) findContentView(R.id.appmgr_thrift_space_layout);
		installLayout = (LinearLayout) findContentView(R.id.appmgr_app_install_layout);
		thriftSpaceCountView = (TextSwitcher) findContentView(R.id.appmgr_thrift_space_count);
		thriftSpaceCountView.setFactory(viewFactory);
		listView = (ListView) findContentView(R.id.list);

		// A tap toggles the row's check state in the adapter; the backup and uninstall buttons act
		// on that state.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				adapter.toggleChecked(position);
			}
		});

		Animation in = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_up);

		Animation out = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_down);
		installedCountView = (TextSwitcher) findContentView(R.id.app_installed_count);
		installedCountView.setFactory(viewFactory);
		installedCountView.setInAnimation(in);
		installedCountView.setOutAnimation(out);

		storageView = (TextSwitcher) findContentView(R.id.info_internal_storage);
		storageView.setFactory(viewFactory);
		storageView.setInAnimation(in);
		storageView.setOutAnimation(out);
		gridView = (GridView) findContentView(R.id.apps_grid);
		// The grid toggles checks the same way as the list, so both layouts share the adapter's
		// check state.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {
				adapter.toggleChecked(position);

			}
		});

		sdkVersion = Build.VERSION.SDK_INT;

		Button buttonBackup = (Button) findContentView(R.id.btn_backup);
		buttonBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked only a prompt is posted; no folder is made and no thread
				// starts.
				if (adapter.getCheckedCount() == 0) {
					handler.sendEmptyMessage(CHECK_SELECT_BACKUP);
				} else {
					// File drops the trailing slash, so the parent is the safecenter folder and
					// the leaf is app; each is made if absent and the results are only logged.
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/" + APK_BACKUP_PATH);
					if (!file.getParentFile().exists()) {
						boolean mkdirs = file.getParentFile().mkdirs();
						Logger.logInfo(TAG, "backupApp()...mkdirs=" + mkdirs);
					}

					if (!file.exists()) {
						boolean mkdir = file.mkdir();
						Logger.logInfo(TAG, "backupApp()...mkdir=" + mkdir);
					}

					backupPath = file.getAbsolutePath();
					// Free space is measured on the moveable storage when it is available, else on
					// data storage. Example: 300 MB selected against 200 MB free posts
					// BACKUP_NO_ENOUGH and starts no thread.
					StorageVolumes sv = StorageVolumes.getMoveableStorage();
					if (!sv.isAvailable()) {
						sv = StorageVolumes.getDataStorage();
					}
					if (adapter.getSelectedSize() > sv.getStats()
							.getAvailableBytes()) {
						handler.sendEmptyMessage(BACKUP_NO_ENOUGH);
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message message = new Message();
								// The mount state is checked again on the worker thread; when
								// unmounted nothing is copied and only the no-sdcard prompt is
								// posted.
								if (Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {
									backupApps(backupPath);
								} else {
									message.what = BACKUP_NO_EXIST_SDCARD;
									if (handler != null) {
										handler.sendMessage(message);
									}
								}
							}

						}).start();
					}
				}

			}
		});

		Button buttonUninstall = (Button) findContentView(R.id.btn_uninstall);
		buttonUninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.getCheckedCount() == 0) {
					handler.sendEmptyMessage(CHECK_SELECT_UNINSTALL);
				} else {
					// The dialog message embeds the checked count; only the positive button starts
					// the uninstall, and cancel just closes the dialog.
					new FactoryDialog.Builder(context)
							.setTitle(R.string.item_label_app_installed)
							.setMessage(
									getActivityResources()
											.getString(
													R.string.reduce_weight_dialog_uninstall_message,
													adapter.getCheckedCount()))
							.setPositiveButton(
									R.string.reduce_weight_dialog_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Logger.logDebug(TAG,
													"dialog onclick");
											// The root shell and the file deletion run off the UI
											// thread, as the backup does.
											new Thread(new Runnable() {
												@Override
												public void run() {
													uninstallDataPackages();
												}
											}).start();
										}
									})
							.setNegativeButton(
									R.string.reduce_weight_dialog_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

										}
									}).create().show();

				}

			}
		});

		// The moveable storage is passed as a second root only when it exists and its path does
		// not contain the primary root plus a slash: a primary /storage/emulated/0/ with a card at
		// /storage/sdcard1 gives two roots, and a card folder under the primary gives one.
		String rootpath = StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir()
				.getAbsolutePath() + "/";
		if (StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir() != null
				&& !StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE
						.getDir().getAbsolutePath().contains(rootpath)) {
			trashCleaners = loadTrashCleaners(getActivity().getAssets(),
					StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir(),
					StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE
							.getDir());
		} else {
			trashCleaners = loadTrashCleaners(getActivity().getAssets(),
					StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir());
		}
	}

	/**
	 * 异步加载资料
	 */

	private final class PackageLoadTask extends AsyncTask implements Filter {

		/**
		 * Lists packages through this task's test filter.
		 */
		private PackageLister packageScanner = new PackageLister(getActivity());

		/**
		 * Copied from the execute argument in doInBackground; chooses list (0) or grid in
		 * onPostExecute.
		 */
		private int sequence = 0;

		@Override
		public boolean test(Object o) {
			PackageInfo info = (PackageInfo) o;
			boolean isSystemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (info.applicationInfo.packageName
					.equals("com.lenovo.optimizer")) {
				return true;
			}
			return isSystemApp;
		}

		@Override
		protected Object doInBackground(Object[] param) {
			if (sizeCallback == null) {
				sizeCallback = new SizeCallback();
			}
			Integer[] integers = (Integer[]) param;
			sequence = integers[0];
			Log.d(TAG, "RetrieveIntsalledPackageTask appSequenceFlag : "
					+ sequence + " onChecked=" + String.valueOf(sizeCallback));
			if (appList == null) {

				appList = packageScanner.listEnabled(this);

			}
			if (sequence == 0) {
				adapter = new UserAppAdapter(getActivity(), appList,
						sizeCallback);

			} else {
				adapter = new UserAppAdapter(getActivity(), appList,
						sizeCallback, (byte) 0);
			}
			return adapter;
		}

		@Override
		protected void onPostExecute(Object o) {
			UserAppAdapter adapter = (UserAppAdapter) o;
			showProgress(false);
			findContentView(R.id.created).setVisibility(View.VISIBLE);
			findContentView(R.id.appmgr_bottom_tar).setVisibility(View.VISIBLE);
			if (sequence == 0) {
				titleBarLayout.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				if (adapter.getCount() > 0) {
					listView.setAdapter(adapter);
					registerPackageReceiver();
					listView.setVisibility(View.VISIBLE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.VISIBLE);

				}
				installedCountView.setText(String.valueOf(adapter.getCount()));
				StorageVolumes sv = StorageVolumes.getDataStorage();
				storageView.setText(sv.getStats().getAvailableText(getActivity()));

			} else {
				titleBarLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				if (adapter.getCount() > 0) {
					gridView.setAdapter(adapter);
					registerPackageReceiver();
					gridView.setVisibility(View.VISIBLE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.GONE);
				} else {
					gridView.setVisibility(View.GONE);
					findContentView(R.id.list_empty_view).setVisibility(
							View.VISIBLE);

				}
				installedCountView.setText(String.valueOf(adapter.getCount()));
				StorageVolumes sv = StorageVolumes.getDataStorage();
				storageView.setText(sv.getStats().getAvailableText(getActivity()));
			}

		}
	}

	/**
	 * 初始化每个视图
	 */
	public void initView(int sequenceFlag, boolean changeFlag) {
		// changeFlag shows the spinner again for reloads; init passes false because it has already
		// shown it. Each call starts a new PackageLoadTask with the flag as its single Integer
		// parameter.
		Log.d(TAG, "initView appSequenceFlag : " + sequenceFlag);
		if (changeFlag) {
			showProgress(true);
		}
		loadTask = new PackageLoadTask();
		loadTask.execute(new Integer[] { Integer.valueOf(sequenceFlag) });
	}

	/**
	 * 备份应用
	 */
	public int backupApps(String backupPath) {
		// Runs on the worker thread started by the backup button and returns the checked count, or
		// 0 when the adapter gives no checked list. Progress goes through the handler, so the
		// dialog closes only after one BACKUP_PROGRESS_ING per app has been handled.
		List<AppItem> checkedApps = UserAppAdapter.getCheckedApps();
		if (checkedApps == null) {
			backupCount = 0;
			return backupCount;
		}
		try {
			// 本次备份应用的数量
			backupCount = checkedApps.size();

			for (int i = 0; i < checkedApps.size(); i++) {
				AppItem info = checkedApps.get(i);
				// 获取要备份的应用
				if (info.isChecked()) {
					// 应用名称
					String appName = info.getLabel();
					File f = null;

					String versionName = info.getVersionName();
					String pathName;
					// Version names starting with v or V keep it, others get a V prefix: label
					// Notes with version 1.2 gives Notes_V1.2.apk, with v2.0 gives Notes_v2.0.apk.
					if (versionName.startsWith("v") || versionName.startsWith("V")) {
						pathName = backupPath + "/" + appName + "_"
								+ versionName + ".apk";
					} else {
						pathName = backupPath + "/" + appName + "_" + "V"
								+ versionName + ".apk";
					}

					// START is posted at once and each step 100 ms later, so the handler builds
					// the dialog before the first step increments progress.
					if (i == 0) {
						Message message = new Message();
						message.obj = appName;
						message.what = BACKUP_PROGRESS_START;
						handler.sendMessage(message);
					}
					Message message = new Message();
					message.obj = appName;
					message.what = BACKUP_PROGRESS_ING;
					handler.sendMessageDelayed(message, 100);

					f = new File(pathName);
					// 将应用的安装包复制在备份目录
					ApkCopier.copy(info.getSourceDir(), f);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop for the remaining entries, but backupCount still reports
			// the full list size. BACKUP_FAILURE closes the progress dialog and shows the failure.
			e.printStackTrace();
			handler.sendEmptyMessage(BACKUP_FAILURE);
		}
		return backupCount;
	}

	public void registerPackageReceiver() {
		if (packageRemovedReceiver == null) {
			packageRemovedReceiver = new PackageRemovedReceiver();
		}

		// Removal broadcasts carry a package: URI, so the filter needs this data scheme to match
		// them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		getActivity().registerReceiver(packageRemovedReceiver, filter);
	}

	/**
	 * 卸载应用
	 */
	public int uninstallDataPackages() {
		// Runs on the worker thread started by the dialog. uninstallCount becomes the dialog
		// maximum, and the dialog advances through UNINSTALL_PROGRESS_ING messages from the
		// receiver and from the own-package branch, not through this loop. An exception outside
		// the per-package try is only printed and the count is still returned.
		Logger.logDebug(TAG, "unInstallDataPackage");
		List<AppItem> checkedApps = UserAppAdapter.getCheckedApps();

		if (checkedApps == null) {
			uninstallCount = 0;
			return uninstallCount;
		}
		try {
			uninstallCount = checkedApps.size();
			rootHelper = new RootChecker(getActivity());

			Logger.logDebug(TAG, "ANDROID_SDK_VERSION : " + sdkVersion);

			// The dialog is opened only with root on Honeycomb or later, which matches the case
			// where the receiver posts UNINSTALL_PROGRESS_ING; otherwise removals go to
			// UNINSTALL_NO_PROGRESS, which uses no dialog. The first checked app names the opening
			// message.
			if (rootHelper.hasRootPermission()
					&& sdkVersion >= Build.VERSION_CODES.HONEYCOMB
					&& checkedApps.size() > 0) {

				AppItem info = checkedApps.get(0);
				Message message = new Message();

				message.obj = info.getLabel();
				message.what = UNINSTALL_PROGRESS_START;
				Logger.logDebug(TAG, "sendMessage UNINSTALL_PROGRESS_START"
						+ " unInstallAPKCount=" + uninstallCount);
				// This method runs on a thread of its own, started from the dialog click; the
				// handler shows the dialog meanwhile.
				handler.sendMessage(message);

			}

			// A copy: the removals these uninstalls announce take apps out of the checked list on
			// the UI thread meanwhile.
			for (AppItem info : new ArrayList<AppItem>(checkedApps)) {

				if (info.isChecked()) {
					String packageName = info.getPackageName();
					// Set once the root shell has uninstalled the package: only then are its
					// leftovers deleted, below.
					boolean uninstalled = false;
					// 卸载的是本应用自身时不走root卸载，直接从列表移除并更新进度
					if (getActivity().getPackageName().equalsIgnoreCase(
							packageName)) {
						adapter.uninstallApp(packageName);
						handler.obtainMessage(UNINSTALL_PROGRESS_ING,
								packageName).sendToTarget();
					} else {

						if (rootHelper.hasRootPermission()) {
							try {
								// 卸载应用
								rootHelper.uninstallPackage(info
										.getPackageName());
								uninstalled = true;

							} catch (OptimizerException e) {
								// On failure UNINSTALL_FAILURE dismisses the dialog, after
								// UNINSTALL_PROGRESS_START made it, and the system's uninstall
								// screen is asked for the app.
								Logger.logDebug(TAG, "RootPermissionException");
								handler.sendEmptyMessage(UNINSTALL_FAILURE);
								adapter.uninstallApp(packageName);
								e.printStackTrace();
							} catch (Exception e) {
								Logger.logDebug(TAG, "Exception");
								handler.sendEmptyMessage(UNINSTALL_FAILURE);
								adapter.uninstallApp(packageName);
								e.printStackTrace();
							}

						} else {
							// Without root nothing is uninstalled here. The dialog is dismissed
							// and the system's uninstall screen is asked for the app.
							Logger.logDebug(TAG, "no hasRootPermission");
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							adapter.uninstallApp(packageName);

						}
					}

					// Leftover cleanup: each definition that lists this package has its existing
					// paths deleted, files directly and folders through FileUtils, with one
					// notification for each path that existed.
					if (trashCleaners != null && uninstalled) {
						for (RemnantItem item : trashCleaners) {
							List<String> pkgNames = item.getPackageNames();

							// The iterator is taken before the package-name scan; the paths are
							// consumed only when a name matches.
							Iterator<String> iter = item.getPaths().iterator();

							for (String pkgName : pkgNames) {
								if (packageName.equals(pkgName)) {

									Logger.logDebug(TAG,
											" ### pkgName : " + packageName);
									String title = item.getLabel();
									String message = item.getSizeText(context);
									Logger.logDebug(TAG, "#### size : "
											+ item.getSizeText(context));
									File path = null;
									while (iter.hasNext()) {

										path = new File(iter.next());

										Logger.logInfo(
												TAG,
												"clearSelectedTrash: "
														+ path.toString());
										if (path.exists()) {
											if (path.isFile()) {

												path.delete();

											} else if (path.isDirectory()) {

												FileUtils.delete(path);
											}

											NotificationHelper notificationHelper = new NotificationHelper(
													getActivity());
											Notification notification = notificationHelper
													.buildNotification(
															getActivityResources()
																	.getString(
																			R.string.appmgr_uninstall_clear_notification_msg,
																			title,
																			message),
															getActivityResources()
																	.getString(
																			R.string.appmgr_uninstall_clear_notification_title));
											notificationHelper
													.show(notification);

										}

									}

									// Clearing the paths means the definition deletes nothing on a
									// later match, even if several checked apps share it.
									item.getPaths().clear();

								}

							}

						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return uninstallCount;
	}

	/**
	 * Registered from onPostExecute once a non-empty adapter is shown; turns each package removal
	 * into a handler message that carries the package name.
	 */
	final class PackageRemovedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The data string has the form package:name; substring(8) drops the eight-character
			// prefix, so package:com.example.notes yields com.example.notes. With root on
			// Honeycomb or later the name goes to the progress dialog, otherwise to
			// UNINSTALL_NO_PROGRESS.
			String action = intent.getAction();
			Logger.logDebug(TAG, "action : " + action);
			String dataString = null;
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				dataString = intent.getDataString();
				String pkgName = dataString.substring(8);

				if (isRooted() && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
					handler.obtainMessage(UNINSTALL_PROGRESS_ING,
							pkgName).sendToTarget();
				} else {
					handler.obtainMessage(UNINSTALL_NO_PROGRESS, pkgName)
							.sendToTarget();
				}

			}
		}
	}


	/**
	 * Created with the no-argument constructor while the page is built, so it is bound to that
	 * thread's looper; worker threads, the receiver and the size callback post here, and all view
	 * and dialog changes run in handleMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BACKUP_FINISHED:
				CustomToast finishedPrompt = new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_backup_finished,
								msg.arg1, msg.obj),
						Toast.LENGTH_SHORT);
				finishedPrompt.show();
				break;
			case BACKUP_PROGRESS_START:
				// 执行备份开始，初始化备份进度条
				progressDialog = new ProgressBarDialog(context);
				progressDialog.show();
				progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog.setTitle(R.string.appmgr_backup_title);
				progressDialog.setMax(backupCount);
				Logger.logDebug(TAG, "BACKUP_PROGRESS_START mProgress=0");
				progress = 0;
				progressDialog.setProgress(progress);

				progressDialog.setCancelable(false);
				progressDialog.setMessage(getActivityResources().getString(
						R.string.appmgr_backup_title)
						+ "\"" + msg.obj + "\"");

				break;
			case BACKUP_PROGRESS_ING:
				// 执行备份应用进度值更新
				Logger.logDebug(TAG, "BACKUP_PROGRESS_ING mProgress="
						+ progress);
				// Example: with backupCount 3, the third step brings progress to 3, dismisses the
				// dialog and shows the finished toast with the count and the relative backup
				// folder.
				progress++;
				progressDialog.updateProgress(progress);
				progressDialog.setCurrentAppName(getActivityResources()
						.getString(R.string.appmgr_backup_title)
						+ "\"" + msg.obj + "\"");
				if (progress >= backupCount) {
					Logger.logDebug(TAG, "BACKUP_PROGRESS dialog dismiss");
					progressDialog.dismiss();
					CustomToast prompt = new CustomToast(
							getActivity(),
							getActivityResources()
									.getString(
											R.string.appmgr_popup_backup_finished,
											backupCount,
											APK_BACKUP_PATH),
							Toast.LENGTH_SHORT);
					prompt.show();
				}
				break;
			case BACKUP_FAILURE:
				// the steps still to come are dropped
				removeMessages(BACKUP_PROGRESS_ING);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				new CustomToast(getActivity(), getActivityResources().getString(
						R.string.appmgr_popup_uninstall_failure), Toast.LENGTH_SHORT).show();
				break;
			case CHECK_SELECT_BACKUP:
				// The format argument is the word for backup; the uninstall case below passes the
				// word for uninstall into the same string.
				CustomToast prompt = new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_check_select_one_prompt, "备份"),
						Toast.LENGTH_SHORT);
				prompt.show();
				break;
			case CHECK_SELECT_UNINSTALL:
				prompt = new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_check_select_one_prompt, "卸载"),
						Toast.LENGTH_SHORT);
				prompt.show();
				break;
			case BACKUP_NO_EXIST_SDCARD:


				CustomToast noSdcardPrompt = new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_backup_none_sdcard),
						Toast.LENGTH_SHORT);
				noSdcardPrompt.show();

				break;
			case BACKUP_NO_ENOUGH:

				CustomToast noSpacePrompt = new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_backup_write_error), Toast.LENGTH_SHORT);
				noSpacePrompt.show();

				break;
			case UNINSTALL_PROGRESS_START:
				// 执行卸载开始，初始化卸载进度条
				Logger.logDebug(TAG, "UNINSTALL_PROGRESS_START");
				// Same setup as the backup dialog, sized by uninstallCount, which
				// uninstallDataPackages set before posting START.
				progressDialog = new ProgressBarDialog(context);
				progressDialog.show();
				progressDialog
						.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog.setTitle(R.string.appmgr_app_uninstall_dialog_title);
				progressDialog.setMax(uninstallCount);
				progress = 0;
				Log.d(TAG, "mProgress= " + progress
						+ " unInstallAPKCount = " + uninstallCount);
				progressDialog.setProgress(progress);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getActivityResources().getString(
						R.string.appmgr_app_uninstall_dialog_title)
						+ "\"" + msg.obj + "\"");
				break;
			case UNINSTALL_PROGRESS_ING:
				Logger.logDebug(TAG, "mProgress=" + progress + " ++");

				// Without a dialog the step is dropped entirely: no row is removed and no progress
				// is counted.
				if (progressDialog != null) {
					// 执行卸载应用进度值更新
					Logger.logDebug(TAG, "UNINSTALL_PROGRESS_ING");

					String removedPackage = String.valueOf(msg.obj);
					Log.d("yhh", "handlePackageRemoved1");

					// Each matching row adds its size to uninstallSize, lowers the adapter's
					// selected total, has its auto-run whitelist entry disabled and is removed
					// from the adapter.
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).getPackageName().equals(removedPackage)) {

							long appSize = adapter.getItem(i).getSize();

							uninstallSize += adapter.getItem(i).getSize();
							Logger.logDebug(TAG, "unInstallAppSize : "
									+ uninstallSize);
							uninstalledLabel = adapter.getItem(i).getLabel();

							adapter.reduceSize(appSize);
							WhiteListDatabase db = new WhiteListDatabase(
									context, new XmlDatabaseDefinition(context));
							if (db.isEnabled(adapter.getItem(i)
									.getPackageName(),
									WhiteListTable.WhiteListColumn.AutoRunPackage)) {
								db.disable(adapter.getItem(i).getPackageName(),
										WhiteListTable.WhiteListColumn.AutoRunPackage);
							}
							adapter.removeApp(adapter.getItem(i));
						}

					}
					// Example: with uninstallCount 2 and apps of 10 MB and 5 MB, the second step
					// brings progress to 2, dismisses the dialog and posts UNINSTALL_SUCCESSED
					// with arg1 2 and obj the formatted total of both sizes.
					progressDialog.updateProgress(progress + 1);
					progressDialog.setCurrentAppName(getActivityResources()
							.getString(
									R.string.appmgr_app_uninstall_dialog_title)
							+ "\"" + uninstalledLabel + "\"");


					progress++;
					Logger.logDebug(TAG, "mProgress : " + progress
							+ ", unInstallAPKCount : " + uninstallCount);
					if (progress >= uninstallCount) {
						Logger.logDebug(TAG, "mProgress >= unInstallAPKCount");
						progressDialog.dismiss();
						Logger.logDebug(TAG, "mProgressDialog.dismiss();");
						Message message = new Message();
						message.what = UNINSTALL_SUCCESSED;
						message.arg1 = uninstallCount;
						message.arg2 = 0;
						message.obj = Formatter.formatFileSize(getActivity(),
								uninstallSize);
						handler.sendMessage(message);

					}

				}

				break;
			case UNINSTALL_NO_PROGRESS:
				// Handles one removal without a dialog: swaps the title bar back to the installed
				// count, removes matching rows as the progress case does, and toasts the match
				// count with the size of the last match; one match of 8 MB toasts 1 app and 8 MB.
				thriftSpaceLayout.setVisibility(View.GONE);
				installLayout.setVisibility(View.VISIBLE);
				Animation inAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_up);
				Animation outAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_down);

				String packageName = (String) msg.obj;
				long appSize = 0;
				int size = 0;

				for (int i = 0; i < adapter.getCount(); i++) {

					if (adapter.getItem(i).getPackageName()
							.equals(packageName)) {
						Logger.logInfo(TAG, "onReceive()...position=" + i
								+ "---pkgName=" + packageName);
						size++;
						appSize = adapter.getItem(i).getSize();

						adapter.reduceSize(appSize);
						WhiteListDatabase db = new WhiteListDatabase(context,
								new XmlDatabaseDefinition(context));
						if (db.isEnabled(adapter.getItem(i).getPackageName(),
								WhiteListTable.WhiteListColumn.AutoRunPackage)) {
							db.disable(adapter.getItem(i).getPackageName(),
									WhiteListTable.WhiteListColumn.AutoRunPackage);
						}
						adapter.removeApp(adapter.getItem(i));

					}

				}

				new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_uninstall_successed,
								size, Formatter.formatFileSize(getActivity(),
										appSize)), Toast.LENGTH_SHORT).show();

				installedCountView.setInAnimation(inAnimation);
				installedCountView.setOutAnimation(outAnimation);
				installedCountView.setText(String.valueOf(adapter.getCount()));
				StorageVolumes dataStorage = StorageVolumes.getDataStorage();
				storageView.setInAnimation(inAnimation);
				storageView.setOutAnimation(outAnimation);
				storageView.setText(dataStorage.getStats().getAvailableText(getActivity()));
				break;
			case UNINSTALL_SUCCESSED:
				Animation slideIn = AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_up);
				Animation slideOut = AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_down);
				// Restores the installed-count layout in place of the selected-size layout and
				// refreshes the count and the free data space before the toast built from arg1 and
				// obj.
				thriftSpaceLayout.setVisibility(View.GONE);
				installLayout.setVisibility(View.VISIBLE);

				installedCountView.setInAnimation(slideIn);
				installedCountView.setOutAnimation(slideOut);
				installedCountView.setText(String.valueOf(adapter.getCount()));
				StorageVolumes sv = StorageVolumes.getDataStorage();
				storageView.setInAnimation(slideIn);
				storageView.setOutAnimation(slideOut);
				storageView.setText(sv.getStats().getAvailableText(getActivity()));

				new CustomToast(
						getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_uninstall_successed,
								msg.arg1, msg.obj), Toast.LENGTH_SHORT).show();
				break;
			case UNINSTALL_FAILURE:
				// Reached from a failed root uninstall, once per failing package: dismisses any
				// dialog, restores the title bar and refreshes the count and free space.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				thriftSpaceLayout.setVisibility(View.GONE);
				installLayout.setVisibility(View.VISIBLE);
				installedCountView.setText(String.valueOf(adapter.getCount()));
				StorageVolumes storage = StorageVolumes.getDataStorage();
				storageView.setText(storage.getStats().getAvailableText(getActivity()));

				CustomToast failurePrompt = new CustomToast(getActivity(),
						getActivityResources().getString(
								R.string.appmgr_popup_uninstall_failure), Toast.LENGTH_SHORT);
				failurePrompt.show();
				break;


			case THRIFT_SPACE_SIZE:
				// obj is the selected size as a decimal string from SizeCallback; 0 means nothing
				// is selected, so the installed count returns, while any other value replaces it
				// with the formatted selected size.
				long spaceSize = Long.parseLong(String.valueOf(msg.obj));
				if (spaceSize == 0) {
					installLayout.setVisibility(View.VISIBLE);
					installedCountView.setText(String.valueOf(adapter.getCount()));
					thriftSpaceLayout.setVisibility(View.GONE);
				} else {
					installLayout.setVisibility(View.GONE);
					thriftSpaceLayout.setVisibility(View.VISIBLE);
					Animation spaceSlideIn = AnimationUtils.loadAnimation(getActivity(),
							R.anim.slide_in_up);
					Animation spaceSlideOut = AnimationUtils.loadAnimation(getActivity(),
							R.anim.slide_out_down);
					thriftSpaceCountView.setInAnimation(spaceSlideIn);
					thriftSpaceCountView.setOutAnimation(spaceSlideOut);
					thriftSpaceCountView.setText(Formatter.formatFileSize(
							getActivity(), spaceSize));
				}

				break;
			default:
				break;
			}
		}
	};

	private TextViewFactory viewFactory;

	private UserAppAdapter.SizeListener sizeCallback;

	@Override
	public void setLoading(boolean isLoading) {

	}

	/**
	 * Passed to each adapter that PackageLoadTask builds; it only forwards the size string to the
	 * handler, so the title bar changes on the handler's thread.
	 */
	final class SizeCallback implements UserAppAdapter.SizeListener {
		@Override
		public void onSizeChanged(String thriftSpacesize) {
			Message message = new Message();
			message.obj = thriftSpacesize;
			message.what = THRIFT_SPACE_SIZE;
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * ViewFactory赋值给TextSwitcher使应用程序从TextSwitcher的视图树中取得要显示的TextView
	 * 
	 */
	final class TextViewFactory implements ViewSwitcher.ViewFactory {
		// 上下文
		private Context context;

		/**
		 * 带有参数的构造器
		 * 
		 * @param context
		 *            上下文
		 */
		public TextViewFactory(Context context) {
			this.context = context;
		}

		/**
		 * 创建显示的视图
		 */
		@Override
		public View makeView() {
			// Each call returns a new TextView; a TextSwitcher holds two, for the outgoing and the
			// incoming text, so all three switchers show top-aligned text in the highlight color.
			TextView t = new TextView(context);
			t.setGravity(Gravity.TOP);
			t.setTextColor(getActivityResources().getColor(R.color.highlight));

			return t;
		}
	}

	/**
	 * Reads the bundled index asset line by line, turning each line into one RemnantItem resolved
	 * against the given roots. An IOException is printed and the items parsed so far are returned,
	 * so a missing asset yields an empty list rather than null.
	 */
	private static List<RemnantItem> loadTrashCleaners(AssetManager asset,
			File... roots) {
		BufferedReader cleanerDefReader = null;
		ArrayList<RemnantItem> remnants = new ArrayList<RemnantItem>();
		try {
			cleanerDefReader = new BufferedReader(new InputStreamReader(
					asset.open("canliu.idx")));
			String cleanerDef = null;
			// 每行一条残留定义
			while ((cleanerDef = cleanerDefReader.readLine()) != null) {
				remnants.add(new RemnantItem(cleanerDef, roots));
			}
			remnants.trimToSize();
			return remnants;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return remnants;
	}

}

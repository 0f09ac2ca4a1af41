/*
 * Lists APK files that are not yet installed and lets the user select, size up, delete and install
 * them. loadApkList gives each apk a status by comparing it with the installed version, marks
 * same-name-same-version copies, then builds the adapter and list views. Every selection change
 * keeps totalSize and the size switcher in step. The install button starts one of three paths:
 * handing a hard-coded package to the system installer, a sequential root install chained through
 * InstallObserver, or one system installer intent per package. The root path shares progress,
 * packageList, pendingItems and the success and fail counters with progressHandler, which shows
 * the summary, and with listenerHandler, which handles message codes 0 to 5.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;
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

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galdevio.android.filesystem.ApkInfo;
import galdevio.app.GaldevioActivity;

/**
 * Custom panel implementing a fragment of the sd apk Manager tabs
 *
 */
public final class NotInstallPage extends ActivityPanel {
	/** Settings of the page */
	SharedPreferences prefs;
	/**
	 * Progress dialog for one root-install batch. The install click creates it, and it is
	 * dismissed either by its cancel button or by progressHandler when the batch ends.
	 */
	ProgressBarDialog progressDialog;

	/**
	 * "Canceling" dialog shown by listener message 2 after the user cancels. It stays up until
	 * message 3 reports that the current install has returned.
	 */
	private ProgressBarDialog cancelDialog;

	/** Handler for list updates and listener notifications */
	Handler listenerHandler;
	/** APK list adapter
	 *
	 */
	SdcardApkAdapter adapter = null;

	/** Activity reference for communication */
	static GaldevioActivity activity;
	/** Packages selected for installation */
	ArrayList<Map<String, Object>> packageList = null;
	/** Apks being installed */
	ArrayList<ApkInfo> pendingItems;
	/** Successfully install Apks */
	ArrayList<ApkInfo> installedItems = null;

	/**
	 * Cached version codes of installed packages.
	 */
	private HashMap<String, Integer> versionCache = null;
	/** Shows the total size of the selected apks
	 *
	 */
	TextSwitcher sizeSwitcher = null;
	/** Total size of the selected apks */
	Long totalSize = 0L;
	/** Counters for successful installation */
	private int successCount = 0;
	/** Counters for failed installation */
	private int failCount = 0;
	/** Index of the package being installed, -1 when installation was aborted */
	int progress;
	/** Handler for install callback*/
	Handler progressHandler;
	/** Switch to decide whether cancel installation*/
	boolean cancelled = false;
	/** Callback for root installation */
	InstallObserver installObserver = new InstallObserver();

	/** Time of the previous visit to this page */
	private static long lastVisitTime = 0l;

	/** Listener interface for inter-tab communication */
	private InstalledAppsPage.SelectionCallback listener = null;
	/** Indicator for whether the list has been loaded */
	private boolean initialized = false;

	/**
	 * Generates a new panel for sd app page
	 *
	 * @param activity
	 *            Activity context
	 * @param listener
	 *            Listener interface for inter-tab communication
	 */
	public NotInstallPage(GaldevioActivity activity,
			InstalledAppsPage.SelectionCallback listener) {
		// The panel keeps the activity in a static field, so every instance of the page shares the
		// last activity passed in.
		super(activity);
		NotInstallPage.activity = activity;
		this.listener = listener;
		// The "sync_setting" preferences hold the visit time, the "installed_location" install
		// flag and the "clear_apk" option that this page reads.
		prefs = activity.getSharedPreferences(
				"sync_setting", Context.MODE_PRIVATE);
		// An adapter with no data exists from construction, so countSelected and the click
		// handlers have one before loadApkList replaces it with the loaded list.
		adapter = new SdcardApkAdapter(activity, null,new SelectAllListener());
		// The previous visit time is read before it is overwritten below, so isNewerThanLastVisit
		// compares apk times with the earlier session and not with this one.
		NotInstallPage.lastVisitTime = prefs.getLong(
				"activity_last_visit_time", 0);
		// commit writes the new time synchronously. A first run stores it while lastVisitTime
		// stays 0 for this session.
		long currentTime = new Date().getTime();
		prefs.edit().putLong("activity_last_visit_time",
				currentTime).commit();
	}

	@Override
	public void setLoading(boolean loading) {
		// Show nothing during loading
	}

	@Override
	public void init() {
		// Handlers built with the no-argument constructor bind to the looper of the calling
		// thread, so init has to run on the UI thread for the messages below to touch views.
		inflateContent(R.layout.appmgr_page_app_install_fragment);
		View v = this.findContentView(R.id.btn_install);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// With nothing selected, only a toast is shown and no list is built.
				if (countSelected() == 0) {
					CustomToast toast = new CustomToast(getAndroidContext(),
							R.string.appmgr_no_target_to_install,
							Toast.LENGTH_LONG);
					toast.show();
				}
				else if (adapter != null) {
					// Count selected apks that are damaged (status 3)
					int count = 0;
					// A single damaged selection blocks the whole batch. For example, 5 selected
					// with 2 damaged shows the damaged-apk toast with 2 and installs nothing.
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).isChecked()) {
							if(adapter.getItem(i).getStatus() == 3){
								count = count+1;
							}
						}
					}
					if(count>0){
						CustomToast toast = new CustomToast(getAndroidContext(),
								getActivityResources().getString(R.string.appmgr_damaged_apk_to_install, count),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else {
					/**
					 * Root install
					 */
					PackageCleaner pm = new PackageCleaner(getAndroidContext());
					/**
					 * Before called pm.installPackage, action should create new
					 * progressDialog and prepare parameter.
					 */
					packageList = new ArrayList<Map<String, Object>>();
					pendingItems = new ArrayList<ApkInfo>();
					// The stored install location (default 2) with replace-existing (2) is the install
					// flags for every package in the batch.
					int installFlags = PackageManager.INSTALL_REPLACE_EXISTING | (prefs.getInt("installed_location", 2));
					/**
					 * get selected packages and add to packageList.
					 */

						for (int i = 0; i < adapter.getCount(); i++) {
						// packageList and pendingItems are filled in step, so one index (progress)
						// reaches both the install parameters and the matching ApkInfo in
						// InstallObserver.
						if (adapter.getItem(i).isChecked() && adapter.getItem(i).getStatus() != 3) {
							boolean enabled = adapter.getItem(i).getApplicationInfo().enabled;

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("packagePath", adapter.getItem(i).getPath());
							map.put("packageName", adapter.getItem(i).getLabel(getAndroidContext()));
							map.put("package", adapter.getItem(i).getPackageName());
							// The adapter position becomes the request code for
							// startActivityForResult in the path without root.
							map.put("position", i);
							map.put("flags", installFlags);
							/* For keep the app in disabled state */
							map.put("enabled", enabled);

							packageList.add(map);
							pendingItems.add(adapter.getItem(i));
						}
					}
						// When the first queued package is the hard-coded package name, only that
						// file goes to the system installer through ACTION_VIEW. The rest of the
						// selection is not installed by this click.
						if (packageList.get(0).get("package").equals("com.lenovo.optimizer")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(packageList.get(0).get("packagePath").toString())),
									"application/vnd.android.package-archive");
							intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
							activity.startActivity(intent);
						}
						
					else if (pm.isRootAvailable()) {

						// Root path. The dialog maximum equals countSelected, which matches
						// packageList size here because damaged selections were already rejected.
						progressDialog = new ProgressBarDialog(activity);
						progressDialog.show();
						progressDialog
								.setContentView(R.layout.appmgr_dialog_progressbar);
						progressDialog
								.setTitle(R.string.appmgr_root_install_message_init);
						progressDialog.setMax(countSelected());
						// progress is the index into packageList of the package being installed.
						// Only InstallObserver and the failure dialog move it forward.
						progress = 0;
						progressDialog.setProgress(progress);

						//if multiple packages in list, set cancel listener
						progressDialog.setCancelable(false);
						if (countSelected() > 1) {
							progressDialog
									.setCancelListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											cancelled = true;
											progressDialog.dismiss();
											// handle a message showing
											// cancel progress
											listenerHandler
													.sendEmptyMessage(2);
										}
									});
						}
						// installedItems starts empty for each batch and collects the apks whose
						// install reported success.
						installedItems = new ArrayList<ApkInfo>();
						// Only the first package is started here. Each later one is started from
						// InstallObserver.onPackageInstalled, or from the failure dialog's button
						// after a failure.
						if (!packageList.isEmpty() && packageList.size() > 0) {
							String packageName = packageList.get(0)
									.get("packageName").toString();
							progressDialog
									.setMessage(
											getActivityResources()
													.getString(
															R.string.appmgr_root_install_message_init)
													+ "\" "
													+ packageName
													+ "\" ");
							try {
								Logger.logDebug("AppMgrNotInstallPage",
										"installPackage flag="
												+ packageList.get(0)
														.get("flags"));
								pm.installPackage(
										Uri.fromFile(new File(packageList.get(0)
												.get("packagePath").toString())),
										installObserver, (Integer) packageList.get(0)
												.get("flags"));
							} catch (OptimizerException e) {
								// Setting progress to -1 makes progressHandler show the aborted
								// summary after 100 ms. With no successes, that summary names the
								// first package as failed.
								e.printStackTrace();
								Logger.logError("AppMgrNotInstallPage", "error");
								progress = -1;
								progressHandler.sendEmptyMessageDelayed(0, 100);
								return;
							}
						}
						// With progress 0 and at least one queued package, neither branch of
						// progressHandler matches, so this message shows nothing. The summary
						// comes from later messages.
						progressHandler.sendEmptyMessage(0);
					} else {
						// Without root, one installer intent per package is launched back to back
						// without waiting. Results reach the activity with the adapter position as
						// the request code.
						for (int i = 0; i < packageList.size(); i++) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(new File(packageList.get(i)
											.get("packagePath").toString())),
									"application/vnd.android.package-archive");
							intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
								activity.startActivityForResult(intent,
										(Integer) packageList.get(i).get("position"));
						}
					}
                                }
				}
			}
		});

		// Delete asks for confirmation with the selected count, then removes the checked files
		// from storage and from the list.
		findContentView(R.id.btn_delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (countSelected() == 0) {
							CustomToast toast = new CustomToast(getAndroidContext(),
									R.string.appmgr_no_target_to_delete,
									Toast.LENGTH_LONG);
							toast.show();
						} else {

							FactoryDialog.Builder dm = new FactoryDialog.Builder(
									activity);
							dm.setTitle(R.string.appmgr_confirm_delete_title)
									.setMessage(
											getActivityResources()
													.getString(
															R.string.appmgr_popup_delete_confirm_message,
															countSelected()))
									.setPositiveButton(
											R.string.dialog_yes,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
													List<ApkInfo> delete = new ArrayList<ApkInfo>();
													long deletedSize = 0;
													// Only checked apks whose file still exists are
													// deleted and counted. A checked entry with no file
													// on disk stays in the list.
													for (int i = 0; i < adapter
															.getCount(); i++) {
														ApkInfo apk = adapter
																.getItem(i);
														if (apk.isChecked()) {
															File file = new File(
																	apk.getPath());
															if (file.exists()) {
																deletedSize += apk
																		.getSize();
																delete.add(apk);
																file.delete();
															}
														}
													}
													// Removal from the adapter waits until after the
													// index loop, so getItem(i) is not shifted by
													// removals during the scan.
													for (ApkInfo apk : delete) {
														adapter.remove(apk);
													}
													// The displayed total drops to zero after the
													// checked files have been removed.
													totalSize = 0L;
													sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), totalSize));
													// The tip reports the number removed and their
													// formatted size, for example 3 files totalling
													// about 5 MB.
													String tip = getActivityResources()
															.getString(
																	R.string.appmgr_delete_opti_cache_tip,
																	delete.size(),
																	Formatter.formatFileSize(
																	getAndroidContext(), deletedSize));
													CustomToast ts = new CustomToast(
															getAndroidContext(),
															tip,
															Toast.LENGTH_LONG);
													ts.show();
													delete.clear();
													adapter.notifyDataSetChanged();
													refreshTitle();
												}
											})
									.setNegativeButton(
											R.string.dialog_cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
							dm.create().show();
						}
					}
				});

		/**
		 * This handler shows the result dialog once installation has
		 * finished or was aborted.
		 */
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// progressHandler only acts when the batch is over: progress at or past the list
				// size means all were tried, and -1 means aborted. Any other value does nothing.
				super.handleMessage(msg);
				Logger.logDebug("AppMgrNotInstallPage",
						"mProgressHandler " + " mProgress : " + progress
								+ " , packagePathList.size() : "
								+ packageList.size());
				// For example, with 3 queued packages the third callback raises progress to 3, and
				// 3 >= 3 shows the summary.
				if (progress >= packageList.size()) {
					progressDialog.dismiss();
					FactoryDialog.Builder dm = new FactoryDialog.Builder(activity);
					dm.setTitle(R.string.appmgr_root_install_finish_title);

					// The message is chosen from the counters: all succeeded, none succeeded, or
					// mixed. For example, 2 successes and 1 failure give both lines, with 2 and 1.
					if (successCount == packageList.size()) {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								packageList.size()));
					} else if (successCount == 0) {
						String message = getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_faild,
								failCount);
						if (progress == -1) {
							message = packageList.get(0).get(
									"packageName").toString()
									+ getActivityResources().getString(
											R.string.install_failed);
						}
						dm.setMessage(message);
					} else {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								successCount)
								+ "\n"
								+ getActivityResources().getString(
										R.string.appmgr_root_install_message_result_all_faild,
										failCount));
					}

					dm.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					FactoryDialog alertDialog = dm.create();
					alertDialog.show();
					// Counters reset after the summary, so the next batch counts from zero.
					successCount = 0;
					failCount = 0;
				} else if (progress == -1) {
					// Aborted batch, either the first install could not be started or the
					// hard-coded package was handed to the system installer. The summary uses the
					// counts reached so far.
					progressDialog.dismiss();
					FactoryDialog.Builder dm = new FactoryDialog.Builder(activity);
					dm.setTitle(R.string.appmgr_root_install_finish_title);

					if (successCount == packageList.size()) {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								packageList.size()));
					} else if (successCount == 0) {
						String message = getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_faild,
								failCount);
						if (progress == -1) {
							message = packageList.get(0).get(
									"packageName").toString()
									+ getActivityResources().getString(
											R.string.install_failed);
						}
						dm.setMessage(message);
					} else {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								successCount)
								+ "\n"
								+ getActivityResources().getString(
										R.string.appmgr_root_install_message_result_all_faild,
										failCount));
					}

					dm.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					FactoryDialog alertDialog = dm.create();
					alertDialog.show();
					// Same counter reset as the completed case.
					successCount = 0;
					failCount = 0;
				}
			}

		};

		/**
		 * This handler used to sync with listener message.
		 */
		listenerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Message codes: 0 removes one installed apk, 1 tells the other tab to reset its
				// selection, 2 shows the canceling dialog, 3 ends a cancelled batch, 4 removes
				// duplicate copies, and 5 shows an install failure.
				switch (msg.what) {
				case 0:
					// Sent by InstallObserver after a success or by postItemUpdate. Both senders
					// check that listener is non-null first.
					ApkInfo apk = (ApkInfo) msg.obj;
					if (adapter != null) {

						// Only a checked apk contributes to totalSize, so only a checked apk is
						// subtracted before removal.
						if (apk.isChecked())
							totalSize -= apk.getSize();
						adapter.remove(apk);
						// The total is clamped at zero so rounding or stale selections never show
						// a negative size.
						if (totalSize <= 0) {
							totalSize = 0L;
						}
						sizeSwitcher.setText(Formatter.formatFileSize(
								getAndroidContext(), totalSize));
						adapter.uncheckOne();
						adapter.notifyDataSetChanged();
						refreshTitle();
						// Removing a selected apk changes the selection, so the other tab is told
						// to reset through message 1.
						if (apk.isChecked()) {
							listenerHandler
									.sendEmptyMessage(1);
						}
					}
					// When "clear_apk" is on, the installed apk file is deleted and the listener
					// is not told. Otherwise the listener gets the changed item.
					if (prefs.getBoolean("clear_apk", false)) {
						File file = new File(apk.getPath());
						if (file.exists()) {
							file.delete();
						}
					} else
						listener.onItemChanged((ApkInfo) msg.obj);
					break;

				case 1:
					listener.onSelectionReset();
					break;
				// Sent when a cancelled batch reaches a callback. cancelled is cleared so the next
				// batch is not cancelled at its first step.
				case 3:
					Logger.logInfo("AppMgrNotInstallPage",
							"mListenerHandler.sendEmptyMessage(MSG_REMOVE_CANCEL_DIALOG)");
					cancelDialog.setProgress(1);
					cancelDialog.dismiss();
					cancelled = false;
					listenerHandler.sendEmptyMessage(1);
					FactoryDialog.Builder dm = new FactoryDialog.Builder(activity);
					dm.setTitle(R.string.appmgr_root_install_finish_title);

					// successCount is compared with the whole queue, so a cancelled batch with,
					// for example, 2 installs out of 5 and no failures lands in the mixed branch,
					// showing 2 and 0.
					if (successCount == packageList.size()) {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								packageList.size()));
					} else if (successCount == 0) {
						String message = getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_faild,
								failCount);
						if (progress == -1) {
							message = packageList.get(0).get(
									"packageName").toString()
									+ getActivityResources().getString(
											R.string.install_failed);
						}
						dm.setMessage(message);
					} else {
						dm.setMessage(getActivityResources().getString(
								R.string.appmgr_root_install_message_result_all_success,
								successCount)
								+ "\n"
								+ getActivityResources().getString(
										R.string.appmgr_root_install_message_result_all_faild,
										failCount));
					}

					dm.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					FactoryDialog alertDialog = dm.create();
					alertDialog.show();
					successCount = 0;
					failCount = 0;
					break;
				case 2:
					Logger.logInfo("AppMgrNotInstallPage",
							"mListenerHandler.sendEmptyMessage(MSG_SHOW_CANCEL_DIALOG) ");
					// One-step, non-cancelable dialog that stays up until message 3 dismisses it.
					cancelDialog = new ProgressBarDialog(activity);
					cancelDialog.show();
					cancelDialog.hideCounters();
					cancelDialog
							.setTitle(R.string.appmgr_dialog_canceling_title);
					cancelDialog.setMax(1);
					cancelDialog.showCancelMessage();
					cancelDialog.setProgress(1);
					cancelDialog.setCancelable(false);
					break;
				case 4:
					// The list comes from adapter.findByPackageAndVersion in InstallObserver and
					// holds every listed copy of the installed package and version.
					List<ApkInfo> duplicates = (List<ApkInfo>) msg.obj;

					if (adapter != null) {
						for (ApkInfo duplicate : duplicates) {
							if (duplicate.isChecked()) {
								// Each checked copy subtracts its size and queues its own reset
								// message, so several checked copies send several resets.
								totalSize -= duplicate.getSize();
								listenerHandler
										.sendEmptyMessage(1);
							}
							adapter.remove(duplicate);
						}
						if (totalSize <= 0) {
							totalSize = 0L;
						}
						sizeSwitcher.setText(Formatter.formatFileSize(
								getAndroidContext(), totalSize));
						adapter.uncheckOne();
						adapter.notifyDataSetChanged();
						refreshTitle();
					}
					// With "clear_apk" on, every copy's file is deleted, not just the installed
					// one.
					if (prefs.getBoolean("clear_apk", false)) {
						for (ApkInfo duplicate : duplicates) {
							File file = new File(duplicate.getPath());
							if (file.exists()) {
								file.delete();
							}
						}
					} else
						listener.onItemsChanged((List<ApkInfo>) msg.obj);
					break;
				case 5:
					// obj is the label of the package that failed, and arg1 is the installer
					// return code used to pick the reason text.
					String name = (String) msg.obj;
					String text;
					int returnCode = msg.arg1;// install error code
					switch (returnCode) {
					case PackageManager.INSTALL_FAILED_INVALID_APK:
						text = getActivityResources().getString(
										R.string.appmgr_confirm_install_failed_message, name,
										getActivityResources().getString(
												R.string.install_failed_invalid_apk));
						break;
					case PackageManager.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE:
						text = getActivityResources().getString(
										R.string.appmgr_confirm_install_failed_message, name,
										getActivityResources().getString(
												R.string.install_failed_cpu_abi_incompatible));
						break;
					case PackageManager.INSTALL_FAILED_OLDER_SDK:
						text = getActivityResources().getString(
										R.string.appmgr_confirm_install_failed_message, name,
										getActivityResources().getString(
												R.string.install_failed_older_sdk));
						break;
					case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
						text = getActivityResources()
								.getString(
										R.string.install_failed_out_of_space_dlg_text,
										name);
						break;
					case PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
						text = getActivityResources().getString(
										R.string.appmgr_confirm_install_failed_message, name,
										getActivityResources().getString(
												R.string.install_failed_inconsistent_certificates));
						break;
					case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
						// For this code only the numeric value is shown, with no package name.
						text = "" + returnCode;
						break;
					default:
						// Unlisted codes show the label, the generic failure text and the raw code
						// on a new line.
						text = name
								+ getActivityResources().getString(
										R.string.install_failed)+ " \n" + returnCode;

					}

					FactoryDialog.Builder builder = new FactoryDialog.Builder(activity);
					builder.setTitle(R.string.appmgr_confirm_install_failed_title)
							.setMessage(text)
							.setPositiveButton(R.string.dialog_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.cancel();
											// This mirrors the end of
											// InstallObserver.onPackageInstalled. After a failure
											// the next install only starts once the user confirms
											// this dialog, and a pending cancel ends the batch here.
											if (cancelled) {
												listenerHandler.sendEmptyMessage(3);
												return;
											}
											progress++;
											progressDialog.updateProgress(progress);
											if (progress < packageList.size()) {
												if (packageList.get(progress).get("package").equals("com.lenovo.optimizer")) {
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setDataAndType(Uri.fromFile(new File(packageList.get(progress).get("packagePath").toString())),
															"application/vnd.android.package-archive");
													intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
													activity.startActivity(intent);
													// Reaching the hard-coded package mid-batch hands it
													// to the system installer and ends the root batch as
													// aborted.
													progress = -1;
													progressHandler.sendEmptyMessageDelayed(0, 100);
													return;
												} else {
													progressDialog.setCurrentAppName(getActivityResources().getString(
															R.string.appmgr_root_install_message_init)
															+ "\" " + packageList.get(progress).get("packageName").toString() + "\" ");
													PackageCleaner pm = new PackageCleaner(
															getAndroidContext());
													try {
														Logger.logDebug("AppMgrNotInstallPage",
																"installPackage flag=" + packageList.get(progress).get("flags"));
														pm.installPackage(
																Uri.fromFile(new File(packageList
																		.get(progress).get("packagePath").toString())),
																installObserver,
																(Integer) packageList.get(progress).get("flags"));
													} catch (OptimizerException e) {
														e.printStackTrace();
														// Ends the batch, as a failed first install does; this package counts as failed.
														failCount++;
														progress = -1;
													}
												}
											}
											// After 100 ms, progressHandler shows the summary if
											// progress reached the end or is -1. Otherwise the
											// install just started will report back through
											// InstallObserver.
											progressHandler.sendEmptyMessageDelayed(0, 100);
										}
									});
					FactoryDialog failedDialog = builder.create();
					Logger.logDebug("AppMgrNotInstallPage", "packageName : "
							+ name + " , ErrorCode : " + returnCode);
					failedDialog.show();

					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Load apk data into the list
	 *
	 * @param unInstalled
	 *            Unsorted list of apks not installed yet
	 */
	public void loadApkList(ArrayList<ApkInfo> unInstalled) {
		// Status rules: no package name gives 3 (damaged). An installed version lower than the
		// apk's gives 1, and higher gives 2. Equal versions and packages not installed keep their
		// existing status. For example, installed 10 and apk 12 gives 1.
		Log.i("AppMgrNotInstallPage", "setApkStatus begin");
		if (unInstalled != null && !unInstalled.isEmpty()) {
			for (ApkInfo apk : unInstalled) {
				// An apk without package name is damaged
				if (apk.getPackageName() == null){
					apk.setStatus(3);
					continue;
				}
				// Installed versions come through getInstalledVersion, so repeated package names
				// cost one PackageManager lookup.
				int version = getInstalledVersion(apk.getPackageName());
				if (version != -1) {
					if (version < apk.getVersionCode()) {
						apk.setStatus(1);
					} else if (version > apk.getVersionCode()) {
						apk.setStatus(2);
					}
				}
			}
			Log.i("AppMgrNotInstallPage", "setApkStatus end");
		}

		Log.i("AppMgrNotInstallPage", "setDuplicateStatus begin");
		// The duplicate pass runs after all statuses are set and compares every apk with the whole
		// list.
		if (unInstalled != null && !unInstalled.isEmpty()) {
			List<ApkInfo> duplications = new ArrayList<ApkInfo>();
			for (ApkInfo apk : unInstalled) {
				if (apk.getPackageName() != null){
					Log.i("AppMgrNotInstallPage", "setDuplicateStatus "+apk.getPackageName()+"  "+apk.getVersionCode());
					// The result includes the apk itself, so a size above 1 means at least one
					// other copy. Every copy marks itself on its own turn.
					duplications = findDuplicates(apk.getPackageName(), apk.getVersionCode(), unInstalled);
				}
				// An apk without a package name reuses the list cleared at the end of the previous
				// turn, so its size is 0 and it is never marked.
				if (duplications.size() > 1) {
					apk.markDuplicate();
				} 
				duplications.clear();
			}
			Log.i("AppMgrNotInstallPage", "setDuplicateStatus end");
		}
		// This replaces the adapter made in the constructor. Only after this do selectByType,
		// markDuplicates and postItemUpdate act.
		adapter = new SdcardApkAdapter(activity, unInstalled,new SelectAllListener());
		initialized = true;
		LinearLayout content = (LinearLayout) findContentView(R.id.content);
		if (content.getVisibility() == View.INVISIBLE) {
			content.setVisibility(View.VISIBLE);
                }
		ListView listView = (ListView) findContentView(R.id.install_list);

		listView.setAdapter(adapter);
		/** Toggle selection and update the size on item click */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling comes first, so isChecked below already reflects the new state.
				adapter.toggleChecked(position);
				final ApkInfo apk = adapter.getItem(position);
				if (apk.isChecked()) {
					totalSize += apk.getSize();
					// Offer to delete a damaged apk
					if(apk.getStatus() == 3){
						FactoryDialog.Builder dm = new FactoryDialog.Builder(activity);
						dm.setTitle(R.string.appmgr_dialog_canceling_title)
						.setMessage(getActivityResources().getString(R.string.appmgr_apks_manager_damaged_msg, apk.getLabel(activity)))
						.setPositiveButton(R.string.appmgr_apk_files_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								long deletedSize = apk.getSize();
								File file = new File(apk.getPath());
								if (file.exists()) {
									file.delete();														    
								}
								adapter.remove(apk);
								// The selected total is lowered by the deleted size, but never
								// below zero.
								if (totalSize > deletedSize) {
									totalSize -= deletedSize;
								} else {
									totalSize = 0L;
								}
								sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), totalSize));
								String tip = getActivityResources().getString(R.string.appmgr_delete_opti_cache_tip,
										1,
										Formatter.formatFileSize(getAndroidContext(), deletedSize));
								CustomToast ts = new CustomToast(getAndroidContext(), tip, Toast.LENGTH_LONG);
								ts.show();
								adapter.notifyDataSetChanged();
								refreshTitle();
							}
						})
						.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
					dm.create().show();
					}
				} else
					totalSize -= apk.getSize();
				sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), totalSize));
			}
		});
		View listBar = findContentView(R.id.notinstall_list_bar);
		View buttonBar = findContentView(R.id.button_bar);
		TextView countTitle = (TextView) findContentView(R.id.install_title);
		TextViewFactory factory = new TextViewFactory(activity);
		// The factory is set only once. A ViewSwitcher accepts two child views, and setFactory
		// adds both, so a second call on a later load would fail.
		if (sizeSwitcher == null) {
			sizeSwitcher = (TextSwitcher) findContentView(R.id.install_count);
			sizeSwitcher.setFactory(factory);
		}
		// An empty or missing list hides the list, its bar and the buttons and shows the empty
		// view.
		if (adapter == null || adapter.getCount() == 0) {
			LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listBar.setVisibility(View.GONE);
			buttonBar.setVisibility(View.GONE);
		} else {
			String temp = getAndroidContext().getString(
					R.string.appmgr_install_title_no_install,
					String.valueOf(adapter.getCount()));
			// Highlighting runs from character 4 to the end of the formatted title.
			HighlightText title = new HighlightText(temp);
			title.highlight(getActivityResources().getColor(
					R.color.highlight),
					4, temp.length());
			countTitle.setText(title.build());
		}
		Animation slideIn = AnimationUtils.loadAnimation(activity,
				R.anim.slide_in_up);
		Animation slideOut = AnimationUtils.loadAnimation(activity,
				R.anim.slide_out_down);
		sizeSwitcher.setInAnimation(slideIn);
		sizeSwitcher.setOutAnimation(slideOut);

		// The fresh list starts with a zero selected total.
		totalSize = 0L;
		sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), totalSize));
	}

	/**
	 * Builds the two TextViews the size TextSwitcher alternates between, top-aligned and in the
	 * highlight colour.
	 */
	public final class TextViewFactory implements ViewSwitcher.ViewFactory {
		private Context context;

		public TextViewFactory(Context context) {
			this.context = context;
		}

		@Override
		public View makeView() {
			TextView myView = new TextView(context);
			myView.setGravity(Gravity.TOP);
			myView.setTextColor(getActivityResources().getColor(
					R.color.highlight));
			return myView;
		}
	}

	/**
	 * Select the apks whose status matches the given type
	 */
	public void selectByType(int type) {
		// After sorting by type, exactly the apks whose status equals type are checked. For
		// example, type 1 selects those whose installed version is lower. The total is then
		// recomputed from scratch.
		if (initialized) {
			adapter.sortByVersionType(type);
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).getStatus() == type) {
					adapter.getItem(i).setChecked(true);
				} else {
					adapter.getItem(i).setChecked(false);
				}
			}
			updateTotalSize();
		}
	}

	/**
	 *<p>
	 *Select duplicates apks based on package name
	 *<p>
	 */
	public void markDuplicates() {
		if (initialized) {
			// After sortByFlag, same-name apks are walked in runs. The first item of each run is
			// left unchecked, and later items are checked only when their flag is 4.
			adapter.sortByFlag();
			// Starting from the empty string, the first item always begins a new run. A null
			// package name also begins a run, and because tempPackage is then null, the item after
			// it always begins another.
			String tempPackage = "";
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).getPackageName() != null && tempPackage != null && tempPackage
						.equals(adapter.getItem(i).getPackageName())) {
					if (adapter.getItem(i).getFlag() == 4) {
						adapter.getItem(i).setChecked(true);
					} else {
						adapter.getItem(i).setChecked(false);
					}
				} else {
					tempPackage = adapter.getItem(i).getPackageName();
					adapter.getItem(i).setChecked(false);
				}
			}
			updateTotalSize();
		}
	}

	/**
	 * Recompute the total size of all selected apks
	 */
	private void updateTotalSize() {
		// The total is rebuilt by summing every checked item, so it cannot drift the way the
		// incremental updates elsewhere can.
		totalSize = 0L;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).isChecked()) {
				totalSize += adapter.getItem(i).getSize();
			}
		}
		sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), totalSize));
	}

	/**
	 * Refresh the title count, or show the empty view when no apks remain
	 */
	final void refreshTitle() {
		
		// Same empty-versus-title logic as the end of loadApkList, rerun after removals.
		if (adapter == null || adapter.getCount() == 0) {
			LinearLayout emptyView = (LinearLayout) findContentView(R.id.notinstall_list_empty_view);
			ListView listView = (ListView) findContentView(R.id.install_list);
			View listBar = findContentView(R.id.notinstall_list_bar);
			View buttonBar = findContentView(R.id.button_bar);
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listBar.setVisibility(View.GONE);
			buttonBar.setVisibility(View.GONE);
		} else {
			TextView countTitle = (TextView) findContentView(R.id.install_title);
			String temp = getAndroidContext().getString(
					R.string.appmgr_install_title_no_install,
					String.valueOf(adapter.getCount()));
			HighlightText title = new HighlightText(temp);
			title.highlight(getActivityResources().getColor(
					R.color.highlight),
					4, temp.length());
			countTitle.setText(title.build());
		}
	}

	/**
	 * Get count of checked apks
	 *
	 * @return count
	 */
	final int countSelected() {
		// Counts checked items by scanning the whole adapter on each call. The install click calls
		// it several times.
		if (adapter == null)
			return 0;
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).isChecked()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Post an update for the item at the given position
	 *
	 * @param position
	 */
	public void postItemUpdate(int position) {
		// A message 0 is posted only for a loaded list, a position in range and a set listener.
		// Anything else is ignored silently.
		if (adapter != null && !adapter.isEmpty() && position >= 0
				&& position < adapter.getCount() && initialized) {
			Message msg;
			ApkInfo info = adapter.getItem(position);
			if (listener != null) {
				msg = new Message();
				msg.obj = info;
				msg.what = 0;
				if (listenerHandler != null) {
					listenerHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Add an application to the list and refresh the title.
	 *
	 * @param info
	 *            Application info for item to be added
	 */
	public void addItem(ApkInfo info) {
		// The adapter decides where the item goes. The title count is refreshed afterwards.
		adapter.addItem(info);
		adapter.notifyDataSetChanged();
		refreshTitle();
	}

	/**
	 * Whether an apk was updated after the previous visit
	 */
	public static boolean isNewerThanLastVisit(long apklastUpdateTime) {
		// A stored time of 0 means no earlier visit was recorded, so nothing counts as newer.
		if (lastVisitTime == 0)
			return false;
		return lastVisitTime < apklastUpdateTime;
	}

	/**
	 * Get version code for indicated installed package
	 *
	 * @param pkgName
	 * @return version code, -1 if not installed
	 */
	private int getInstalledVersion(String pkgName) {
		try {
			int versionCode;
			// Only installed packages are cached. A NameNotFoundException returns -1 without
			// caching, so missing packages are looked up again each time.
			if (versionCache != null && versionCache.containsKey(pkgName)) {
				versionCode = versionCache.get(pkgName);
			} else {
				PackageInfo info = activity.getPackageManager()
						.getPackageInfo(pkgName, 0);
				if (info == null) {
					return -1;
				} else {
					versionCode = info.versionCode;
					if (versionCache == null) {
						versionCache = new HashMap<String, Integer>();
					}
					versionCache.put(pkgName, versionCode);
				}
			}
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Locate packages with identical name and version
	 *
	 * @param packageName
	 * @param versionCode
	 * @param unInstalledList
	 * @return List contains all duplicate packages
	 */
	private static List<ApkInfo> findDuplicates(String packageName, int versionCode,
			ArrayList<ApkInfo> unInstalledList) {
		// Matching compares package name and version joined as one string. For example, name "a.b"
		// with version 5 matches another apk whose name and version also join to "a.b5".
		List<ApkInfo> duplicates = new ArrayList<ApkInfo>();
		for (int j = 0; j < unInstalledList.size(); j++) {
			/**
			 * Package name and version need to be both identical
			 */
			if ((packageName + versionCode).equals(unInstalledList.get(j).getPackageName()
					+ unInstalledList.get(j).getVersionCode()))
				duplicates.add(unInstalledList.get(j));
		}
		return duplicates;
	}

	/**
	 * <code>SelectAllListener</code> class is the listener of the
	 * SelectAll CheckBox . <br>
	 */
	public final class SelectAllListener implements View.OnClickListener {
		/**
		 * The field initializer runs before the constructor body, so the checkbox is found before
		 * its touch listener is attached.
		 */
		private CheckBox selectAllBox = (CheckBox) findContentView(R.id.checkbox_select_all);

		public SelectAllListener() {
			super();
			selectAllBox.setOnTouchListener(new View.OnTouchListener() {
				private boolean processing = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The listener handles ACTION_UP itself and returns true, so the checkbox's
					// own click toggle does not run. The state is flipped by hand instead.
					if (MotionEvent.ACTION_UP == event.getAction()) {
						// This is onClick Event
						if (!this.processing && adapter != null) {
							// processing guards against re-entry while checkAll updates every
							// item.
							this.processing = true;

							// Change checked state
							boolean checked = !selectAllBox.isChecked();
							selectAllBox.setChecked(checked);

							// Do check all
							adapter.checkAll(checked);

							this.processing = false;

							// Update Select Size.
							if (checked) {
								// Selecting all takes the adapter's total size directly, and
								// deselecting sets zero, instead of summing item by item.
								totalSize = adapter.getTotalSize();
								sizeSwitcher.setText(Formatter.formatFileSize(
										getAndroidContext(), totalSize));
							} else {
								totalSize = 0L;
								sizeSwitcher.setText(Formatter.formatFileSize(
										getAndroidContext(), 0));
							}
						}
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * CheckBox of select all change according to apks checked conditions
		 */
		public void syncSelectAll() {
			// The select-all box is checked only when the adapter reports every item checked.
			if (adapter != null)
				selectAllBox.setChecked(adapter.isAllChecked());
		}

		/**
		 * Update totalSize according to apks checked conditions
		 *
		 * @param flag
		 *            CheckBox of item whether checked
		 * @param size
		 *            size of item
		 */
		public void adjustTotalSize(boolean flag, Long size) {
			// Called with one item's size when its checkbox changes: the size is added when
			// checked and subtracted when unchecked.
			if (adapter != null) {
				if (flag)
					totalSize += size;
				else
					totalSize -= size;
				sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(),
						totalSize));
			}
		}

		/**
		 * Handler for checkBox click event
		 */
		@Override
		public void onClick(View v) {
			// An item checkbox click only re-syncs the select-all box. Size changes come through
			// adjustTotalSize.
			syncSelectAll();
		}

	}
	/**
	 * This object is a callback for one APK installation.
	 *
	 */
	final class InstallObserver extends PackageInstallListener.PackageInstallCallback {
		/** {@inheritDoc} */
		@Override
		public void onPackageInstalled(String packageName, int returnCode)
				throws RemoteException {
			Message msg;
			// Any return code other than 1, or a missing listener, counts as a failure. The
			// failure dialog (message 5) is then the only thing that moves the queue on: pressing
			// its button advances progress and starts the next install, or ends the batch when a
			// cancel is pending. So the method returns here.
			if (listener == null || returnCode != PackageManager.INSTALL_SUCCEEDED) {
				failCount++;
				msg = new Message();
				
				// progress still indexes the package that just finished, so its label goes into
				// the failure message.
				msg.obj = packageList.get(progress).get("packageName").toString();
				msg.arg1 = returnCode;
				msg.what = 5;
				listenerHandler.sendMessage(msg);
				return;
			} else {
				msg = new Message();
				// pendingItems lines up with packageList by index, so this is the ApkInfo that was
				// just installed.
				ApkInfo installedApk = pendingItems.get(progress);
				List<ApkInfo> duplicates = null;
				//installs app success and promote to listener
				duplicates = adapter.findByPackageAndVersion(
						packageName, installedApk.getVersionCode());
				// More than one listed copy of this package and version goes to message 4, so all
				// copies are removed together. A single copy goes to message 0.
				if (duplicates.size() > 1) {
					msg.obj = duplicates;
					msg.what = 4;
					if (listenerHandler != null) {
						listenerHandler.sendMessage(msg);
					}
				} else {
					msg.obj = installedApk;
					msg.what = 0;
					if (listenerHandler != null) {
						listenerHandler.sendMessage(msg);
					}
				}

				installedItems.add(installedApk);

				// successCount feeds the summaries in progressHandler and in message 3.
				successCount++;
			}
			// A cancel is honoured only after the current result is recorded. Message 3 then
			// closes the batch without advancing.
			if (cancelled) {
				msg = new Message();
				msg.obj = progress;
				msg.what = 3;
				listenerHandler.sendMessage(msg);
				return;
			}
			// The index moves forward and the dialog shows the new count before the next package
			// is chosen.
			progress++;
			progressDialog.updateProgress(progress);
			if (progress < packageList.size()) {
				// The hard-coded package is never root-installed mid-batch. It goes to the system
				// installer, and the batch ends as aborted.
				if (packageList.get(progress).get("package").equals("com.lenovo.optimizer")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(packageList.get(progress).get("packagePath").toString())),
							"application/vnd.android.package-archive");
					intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
					activity.startActivity(intent);
					progress = -1;
					progressHandler.sendEmptyMessageDelayed(0, 100);
					return;
				} else {
					progressDialog.setCurrentAppName(getActivityResources().getString(R.string.appmgr_root_install_message_init) + "\" " + packageList.get(progress).get("packageName").toString() + "\" ");
					PackageCleaner pm = new PackageCleaner(getAndroidContext());
					try {
						Logger.logDebug("AppMgrNotInstallPage", "installPackage flag=" + packageList.get(progress).get("flags"));
						pm.installPackage(Uri.fromFile(new File(packageList.get(progress).get("packagePath").toString())),installObserver, (Integer) packageList.get(progress).get("flags"));
					} catch (OptimizerException e) {
						 e.printStackTrace();
						 // Ends the batch, as a failed first install does; this package counts as failed.
						 failCount++;
						 progress = -1;
					}
				}
			}
			Logger.logDebug("AppMgrNotInstallPage", "packageName : "+ packageName + " , returnCode : " + returnCode);
			// When progress has reached the list size, this delayed message shows the completed
			// summary. For example, with 3 packages it fires after the third callback.
			progressHandler.sendEmptyMessageDelayed(0, 100);
		}

	}

	/**
	 * Interface for handling an apk selected to install.
	 */
    public interface ApkActionListener {
		/**
		 * Called when an app is selected to install.
		 *
		 * @param apk
		 *            Apk to install
		 */
		void onApkAction(ApkInfo apk);
	}

}

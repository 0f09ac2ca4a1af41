/*
 * Lists enabled system apps in a list or a grid and lets the user check some of them. The checked
 * apps can then be disabled through a root shell, or have their APK files copied to a folder on
 * external storage. init inflates the layout, starts a LoadAppTask and wires the buttons; the task
 * filters packages off the UI thread and installs a new SystemAppAdapter when it finishes.
 * Disabling and backup run on worker threads and report back only through handler messages, whose
 * what codes drive the progress dialog and the toasts. The fields progress, backupCount,
 * disableLabels and systemAppCount are shared between those threads and the handler.
 */
package com.lenovo.optimizer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.DisabledServiceManager;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.app.GaldevioActivity;

import unnamed.ApkCopier;
import unnamed.AppItem;
import unnamed.Filter;
import unnamed.ListUtils;
import unnamed.Logger;
import unnamed.PackageLister;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;
import unnamed.SystemAppAdapter;

/**
 * This page will manage all system applications.
 */
public final class SystemAppPage extends ActivityPanel {

    private LoadAppTask loadTask;
    /**
     * Written from the load task's background thread: a non-empty list is kept by loads with
     * restart 0 and rebuilt by loads with restart 1.
     */
    public List<AppItem> systemApps;
    private ListView listView;
    private GridView gridView;
    /**
     * A new dialog is created by message 6 or 11 and dismissed by message 1, 7 or 12; steps 7 and
     * 12 expect one to exist already.
     */
    private ProgressBarDialog progressDialog;

    /**
     * Step counter of whichever progress dialog is open: messages 6 and 11 reset it to zero, and
     * messages 7 and 12 raise it on the handler's thread.
     */
    private int progress; // 进度
    /**
     * Set by the backup click to the absolute path of safecenter/app under the external storage
     * root, then handed to backupAppsTo.
     */
    private String backupPath = null; // 备份路径
    /**
     * Size of the checked list in the current backup; backupAppsTo sets it before its first
     * message, so message 11 can use it as the dialog maximum and message 12 as the end point.
     */
    private int backupCount = 0; // 备份数量
    /**
     * Number of apps checked when disabling began; message 7 hands it to message 0 as arg1 for the
     * result toast.
     */
    private int systemAppCount = 0 ;

    private Context context;

    private SystemAppAdapter adapter;

    private LinearLayout tipLayout;
    private LinearLayout contentLayout;

    private RelativeLayout storageLayout;

    /**
     * Sum of getSize over the apps disabled, passed to adapter.reduceSize after the disable loop.
     */
    private int totalSize = 0;
    /**
     * Labels of the checked apps for the disabling dialog: its length is the dialog maximum and
     * progress indexes into it, so it must be assigned before message 6 is sent.
     */
    private String[] disableLabels = null;

    /**
     * Filled lazily by LoadAppTask.test from DisabledServiceManager; test returns true for any
     * system package found in this list or in whitePackages.
     */
    private List<String> safePackages;
    private List<String> whitePackages;
    /**
     * Packages with a MAIN/LAUNCHER activity; test rebuilds it whenever it is null or empty, and a
     * load with restart 1 clears it so it is queried again.
     */
    private List<String> launcherPackages;
    /**
     * Package chosen by getSystemHomePackage; while it is null, test skips its own-package/home
     * override and retries the lookup on each call.
     */
    private String homePackage;
    // Shows the tip bar when no root permission is available
    private Runnable tipRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs one second after message 3, that is, after each load finishes; when isRooted is
            // true it does nothing.
            if (!isRooted()) {
                tipLayout.setVisibility(View.VISIBLE);
                // Posted to the tip bar's queue so the animation starts on a later pass, after the
                // visibility change.
                tipLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // All four deltas are zero, so the content stays in place for the 3000 ms
                        // run, and fillAfter keeps that end state.
                        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, 0.0F);
                        animation.setDuration(3000L);
                        animation.setFillAfter(true);
                        contentLayout.startAnimation(animation);
                    }
                });
            }
        }
    };
    /**
     * 0 selects the list view and any other value the grid; init replaces the constructor's value
     * with the stored preference.
     */
    private int sortMode = 0;

    /**
     * Keeps the activity and its Android context; dialogs and progress bars built on this page use
     * that context.
     */
    public SystemAppPage(GaldevioActivity activity, int mode) {
        super(activity);
        this.activity = activity;
        context = activity.getAndroidContext();
        sortMode = mode;
    }

    private GaldevioActivity activity;

    @Override
    public final void setLoading(boolean isLoading) {
    }

    /**
     * Inflates the page, reads the stored sort mode and starts the first load with restart 0, then
     * looks up views and wires the click handlers. The load's onPostExecute uses listView,
     * gridView and storageLayout, which are assigned here only after the task is started.
     */
    @Override
    public void init() {
        Log.d("yhh", "onCreatePage2");
        inflateContent(R.layout.appmgr_page_system_app);
        // The spinner stays up until onPostExecute hides it.
        showProgress(true);

        final SharedPreferences settings = getAndroidContext().getSharedPreferences("appmanager_setting", Context.MODE_PRIVATE);
        // Falls back to 0, the list view, when the preference was never saved.
        sortMode = settings.getInt("appmgr_sequence", 0);
        Log.d("AppMgrSystem", "onCreatePage appSequenceFlag : " + sortMode);
        loadApps(sortMode, false, 0);
        listView = (ListView) findContentView(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tag is only logged; the selection itself goes by position through the
                // adapter.
                AppItem item = (AppItem) view.getTag();
                Logger.logInfo("AppMgrSystem", "onItemClick()..." + "item=" + item
                        + "--position=" + position);
                adapter.toggleChecked(position);
            }
        });
        storageLayout = (RelativeLayout) findContentView(R.id.appmgr_system_storage_layout);
        contentLayout = (LinearLayout)findContentView(R.id.created);
        tipLayout = (LinearLayout)findContentView(R.id.title_bar_tip_layout);
        gridView = (GridView) findContentView(R.id.apps_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        adapter.toggleChecked(position);
                    }
                });
        // uninstallApps
        Button btnUninstall = (Button) findContentView(R.id.btn_uninstall);
        btnUninstall.setText(R.string.appmgr_application_disable);
        btnUninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no apps checked, message 4 shows the select-one prompt and no dialog opens.
                if (SystemAppAdapter.getCheckedNumber() == 0) {
                    handler.sendEmptyMessage(4);
                } else {
                    // Root is checked before asking; without it, a dialog reports that root was
                    // lost and nothing is disabled.
                    if (isRooted()) {
                        FactoryDialog.Builder builder = new FactoryDialog.Builder(context);
                        builder.setTitle(R.string.item_label_reduce_weight)
                                .setMessage(
                                        getActivityResources().getString(R.string.reduce_weight_dialog_disable_message, SystemAppAdapter.getCheckedNumber()))
                                .setPositiveButton(R.string.reduce_weight_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The root shell runs off the UI thread, as the
                                                // backup does. A result of zero, which also covers
                                                // any exception, brings up the failure toast
                                                // through message 1.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        int successCount = disableSelectedApps();

                                                        if (successCount == 0) {
                                                            handler.sendEmptyMessage(1);
                                                        }
                                                    }
                                                }).start();
                                            }
                                        }).setNegativeButton(R.string.reduce_weight_dialog_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else {
                        new FactoryDialog.Builder(context)
                                .setTitle(R.string.item_label_reduce_weight)
                                .setMessageResource(R.string.autorun_dialog_msg_root_lost)
                                .setPositiveButton(
                                        R.string.btn_i_know,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }})
                                .create()
                                .show();
                    }
                }
            }
        });

        // backupApp
        Button btnBackup = (Button) findContentView(R.id.btn_backup);
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no apps checked, message 13 shows the prompt before any folder is created.
                if (SystemAppAdapter.getCheckedCount() == 0) {
                    handler.sendEmptyMessage(13);
                } else {
                    // The parent directory and then the folder are created as needed; the mkdir
                    // results are only logged, so a failure here surfaces later as a copy
                    // exception.
                    File packagePath = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath()
                            + "/safecenter/app/");
                    if (!packagePath.getParentFile().exists()) {
                        boolean madeParents = packagePath.getParentFile().mkdirs();
                        Logger.logInfo("AppMgrSystem", "backupApp()..." + "mkdirs=" + madeParents);
                    }
                    if (!packagePath.exists()) {
                        boolean made = packagePath.mkdir();
                        Logger.logInfo("AppMgrSystem", "backupApp()..." + "mkdir=" + made);
                    }
                    backupPath = packagePath.getAbsolutePath();

                    // Free space is read from the movable volume when it is available and from the
                    // data volume otherwise, then compared with the total size of the selected
                    // apps; too little space sends message 10 and starts no copy.
                    StorageVolumes sv = StorageVolumes.getMoveableStorage();
                    if (!sv.isAvailable()) {
                        sv = StorageVolumes.getDataStorage();
                    }

                    if (adapter.getSelectedSize() > sv.getStats().getAvailableBytes()) {
                        handler.sendEmptyMessage(10);
                    } else {
                        // The copies run on a worker thread; the mount check is repeated there,
                        // and message 9 reports a missing card.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                // 判断是否有外置存储空间
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    backupAppsTo(backupPath);
                                } else {
                                    // 没有sdcard
                                    msg.what = 9;
                                    if (null != handler) {
                                        handler.sendMessage(msg);
                                    }
                                }
                            }
                        }).start();
                    }
                }

            }
        });

        Logger.logError("AppMgrSystem", "RetrieveSystemAppTask.execute="+System.currentTimeMillis());
    }

    /**
     * Empty CheckListener handed to each SystemAppAdapter built in onPostExecute.
     */
    private SystemAppAdapter.CheckListener listener = new SystemAppAdapter.CheckListener() {
    };

    // 备份应用
    public final int backupAppsTo(String targetPath) {

        // Runs on the backup worker thread; a null or empty checked list returns 0 without sending
        // any message.
        final List<AppItem> backupApps = SystemAppAdapter.getCheckedApps();
        if (backupApps == null || backupApps.size() == 0) {
            return backupCount = 0;
        }

        try {
            // Set before the first message is sent, so message 11 sees the right dialog maximum.
            backupCount = backupApps.size();
            for (int i = 0; i < backupApps.size(); i++) {
                final AppItem app = backupApps.get(i);
                if (app.isChecked()) {// 被选中
                    String name = app.getLabel();
                    final String filePath; // apk的绝对路径

                    String appVersion = app.getVersionName();
                    // Example: version 2.1 for label Foo gives Foo_V2.1.apk, while v2.1 is used as
                    // it stands and gives Foo_v2.1.apk.
                    if (appVersion.startsWith("v") || appVersion.startsWith("V")) {
                        filePath = targetPath + "/" + name + "_" + appVersion + ".apk";
                    } else {
                        filePath = targetPath + "/" + name + "_V" + appVersion + ".apk";
                    }

                    // Message 11 is sent at once while each step waits 100 ms, so the dialog
                    // exists before the first step 12 reaches the same handler.
                    if (i == 0) {
                        Message msg = new Message();
                        msg.obj = name;
                        msg.what = 11;
                        handler.sendMessage(msg);
                    }

                    Message msg = new Message();
                    msg.obj = name;
                    msg.what = 12;
                    // The step is queued before its copy starts, so the dialog counts an app when
                    // its copy begins rather than when it ends.
                    handler.sendMessageDelayed(msg, 100L);

                    // Copies from the app's source APK path; an exception ends the loop and goes
                    // to the catch.
                    ApkCopier.copy(app.getSourceDir(), new File(filePath));
                }
            }
        } catch (Exception e) {
            // Any failure stops the remaining copies, and the return value stays the full count.
            // Message 1 closes the progress dialog and shows the failure.
            e.printStackTrace();
            handler.sendEmptyMessage(1);
        }
        // The backup click handler ignores this value.
        return backupCount;
    }

    /**
     * Bound to the looper of the thread that builds the page, so messages from the worker threads
     * and the load task are all handled on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CustomToast toast;
            switch (msg.what) {
            case 9: // no sdcard
                toast = new CustomToast(getAndroidContext(),
                        getActivityResources().getString(R.string.appmgr_popup_backup_none_sdcard),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 8: // backup finished
                // arg1 gives the count and obj the path in the finished text.
                toast = new CustomToast(
                        getAndroidContext(),
                        getActivityResources().getString(R.string.appmgr_popup_backup_finished,
                                msg.arg1, msg.obj), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 10: // not enough space
                toast = new CustomToast(getAndroidContext(),
                        getActivityResources().getString(R.string.appmgr_popup_backup_write_error),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 13: // nothing selected for backup
                toast = new CustomToast(
                        getAndroidContext(),
                        getActivityResources().getString(R.string.appmgr_check_select_one_prompt, "备份"),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 1: // 卸载失败, or a failed backup, whose steps still to come are dropped
                removeMessages(12);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                toast = new CustomToast(getAndroidContext(), getActivityResources().getString(R.string.appmgr_popup_uninstall_failure), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 0: // disabling finished
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_in_up);
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_out_down);
                // arg1 is systemAppCount, as passed on by message 7.
                toast = new CustomToast(getAndroidContext(), getActivityResources().getString(R.string.appmgr_popup_disable_successed, msg.arg1, null),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 4: // nothing selected for disabling
                toast = new CustomToast(
                        getAndroidContext(),
                        getActivityResources().getString(R.string.appmgr_check_select_one_prompt, "卸载", null),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 6: // disabling progress start
                // Reads the length and the first entry of disableLabels, so disableSelectedApps
                // must set them before it sends this message.
                progressDialog = new ProgressBarDialog(context);
                progressDialog.show();
                progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
                progressDialog.setTitle(R.string.appmgr_app_uninstall_dialog_title);
                progressDialog.setMax(disableLabels.length);
                progress = 0;
                progressDialog.setProgress(progress);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getActivityResources().getString(R.string.appmgr_app_uninstall_dialog_title) + "\"" + disableLabels[progress]
                        + "\"");
                // The dialog advances by message 7, which the disabling thread sends as each
                // disable command is done.
                break;
            case 7: // disabling progress step: the app in obj is disabled
                // obj is the AppItem just disabled; removing it keeps the visible rows in step
                // with what has been disabled.
                adapter.remove((AppItem) msg.obj);
                adapter.notifyDataSetChanged();
                progress++;
                // Three labels close the dialog on the third step, once the third app is disabled,
                // and message 0 then shows the count checked when disabling began.
                if (progress >= disableLabels.length) {
                    progressDialog.dismiss();
                    Message msgUninstall = new Message();
                    msgUninstall.arg1 = systemAppCount;
                    msgUninstall.what = 0;
                    handler.sendMessage(msgUninstall);
                } else {
                    // Example with three labels: after the first step, progress is 1 and the
                    // dialog names disableLabels[1], the next app to be disabled.
                    progressDialog.updateProgress(progress);
                    progressDialog.setCurrentAppName(getActivityResources().getString(R.string.appmgr_app_uninstall_dialog_title) + "\""
                            + disableLabels[progress] + "\"");
                }
                break;
            case 11: // backup progress start
                // The same dialog as for disabling, but its maximum is backupCount, which is set
                // before this message is sent.
                progressDialog = new ProgressBarDialog(context);
                progressDialog.show();
                progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
                progressDialog.setTitle(R.string.appmgr_backup_title);
                progressDialog.setMax(backupCount);
                Logger.logDebug("AppMgrSystem", "BACKUP_PROGRESS_START mProgress=0");
                progress = 0;
                progressDialog.setProgress(progress);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getActivityResources().getString(R.string.appmgr_backup_title) + "\"" + msg.obj
                        + "\"");
                break;
            case 12: // backup progress step
                Logger.logDebug("AppMgrSystem", "BACKUP_PROGRESS_ING mProgress=" + progress);
                progress++;
                progressDialog.updateProgress(progress);
                progressDialog.setCurrentAppName(getActivityResources().getString(R.string.appmgr_backup_title) + "\"" + msg.obj
                        + "\"");
                // Example: a backupCount of 3 gives steps 1, 2 and 3, and the third one dismisses
                // the dialog and shows the finished toast with the fixed folder text.
                if (progress >= backupCount) {
                    Logger.logDebug("AppMgrSystem", "BACKUP_PROGRESS dialog dismiss");
                    progressDialog.dismiss();
                    // 备份完成
                    toast = new CustomToast(getAndroidContext(), getActivityResources().getString(R.string.appmgr_popup_backup_finished,
                            backupCount, "safecenter/app/"), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case 2:
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_in_up);
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_out_down);
                Long.parseLong(String.valueOf(msg.obj));
                break;
            case 5:
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_in_up);
                AnimationUtils.loadAnimation(getAndroidContext(), R.anim.slide_out_down);
                break;
            case 3: // list loaded, show the tip later
                // One second after each load, tipRunnable runs and shows the tip only when
                // isRooted is false.
                handler.postDelayed(tipRunnable, 1000L);
                break;
            default:
                break;
            }
        }
    };

    // 加载数据
    public final void loadApps(int displayMode, boolean isRefresh, int onRestart) {
        // displayMode selects the list (0) or the grid in onPostExecute, and onRestart 0 reuses a
        // loaded list while 1 reloads it; isRefresh only brings the spinner back, which init shows
        // on its own.
        if (isRefresh) {
            showProgress(true);
        }

        // Clears the shared checked set so that checks from the previous list do not carry over to
        // the new rows.
        if (!SystemAppAdapter.checkedApps.isEmpty()) {
            SystemAppAdapter.checkedApps.clear();
        }

        // Empties the current adapter so the old rows go away until onPostExecute installs a new
        // adapter.
        if (adapter != null && !adapter.isEmpty()) {
            adapter.clear();
        }

        // A fresh task on every call, because an AsyncTask instance can be executed only once.
        loadTask = new LoadAppTask();
        loadTask.execute(displayMode, onRestart);

    }

    // 加载数据的异步任务
    private final class LoadAppTask extends AsyncTask<Integer, Object, Object>
            implements Filter {
        /**
         * Built with the page's context; listEnabled receives this task as its Filter.
         */
        private PackageLister loader;
        private int mode = 0;
        private int restart = 0;

        private LoadAppTask() {
            loader = new PackageLister(getAndroidContext());
        }

        @Override
        protected Object doInBackground(Integer... params) {
            // params must hold the display mode and then the restart flag, in the order loadApps
            // passes them.
            mode=params[0];
            restart=params[1];

            // With restart 0, a non-empty list from an earlier load is returned unchanged, so
            // switching between list and grid only rebuilds the adapter.
            if (restart == 0) {
                Log.d("yhh", "restart == 0");
                if (systemApps == null || systemApps.isEmpty()) {
                    systemApps = loader.listEnabled(this);
                }

            } else if (restart == 1) {
                Log.d("yhh", "restart == 1" + "listinfo size = " + systemApps.size() +
                        "lancher size = " + launcherPackages.size());
                if (launcherPackages != null) {
                    launcherPackages.clear();
                }

                if (systemApps != null && !systemApps.isEmpty()) {
                    systemApps.clear();
                }

                systemApps = loader.listEnabled(this);
                Log.d("yhh", "restart == 1" + " new listinfo size = " + systemApps.size() +
                        " new lancher size = " + launcherPackages.size());
            }

            Log.d("yhh", "system listInfo size");
            // Returns the shared list itself, so the adapter gets that same list instance.
            return systemApps;
        }

        @Override
        protected void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
            List<AppItem> apps = (List<AppItem>) result;
            Log.d("yhh","system result size");
            // The list uses the three-argument constructor and the grid the four-argument one with
            // byte 0.
            if (mode == 0) {
                adapter = new SystemAppAdapter(getAndroidContext(), apps, listener);
            } else {
                adapter = new SystemAppAdapter(getAndroidContext(), apps, listener, (byte) 0);
            }
            // Hides the spinner shown by init or loadApps and reveals the content and the bottom
            // bar.
            showProgress(false);
            findContentView(R.id.created).setVisibility(View.VISIBLE);
            findContentView(R.id.appmgr_bottom_tar).setVisibility(View.VISIBLE);
            if (mode == 0) {
                storageLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                  // An empty result shows list_empty_view in place of the list.
                  if (adapter.getCount() > 0) {
                      listView.setAdapter(adapter);
                      listView.setVisibility(View.VISIBLE);
                      findContentView(R.id.list_empty_view).setVisibility(View.GONE);
                   } else {
                       listView.setVisibility(View.GONE);
                       findContentView(R.id.list_empty_view).setVisibility(View.VISIBLE);
                   }

            }  else {
                storageLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (adapter.getCount() > 0) {
                    gridView.setAdapter(adapter);
                    gridView.setVisibility(View.VISIBLE);
                    findContentView(R.id.list_empty_view).setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.GONE);
                    findContentView(R.id.list_empty_view).setVisibility(View.VISIBLE);
                }
            }
            // Message 3 schedules the root tip check one second later.
            handler.sendEmptyMessage(3);
        }

        // Filter applied by the loader to every installed package
        @Override
        public boolean test(Object obj) {
            // Outcome of the checks below, before the own-package/home override at the end.
            boolean dropped;

            // The loader passes PackageInfo objects; any other type would throw ClassCastException
            // here.
            PackageInfo pi = (PackageInfo) obj;
            String packageName = pi.applicationInfo.packageName;

            // When neither the system flag nor the updated-system flag is set, the result is true
            // at once and no lists are loaded.
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                dropped = true;
            } else {
                // The two lists are fetched on first use and cached on the page, so later loads
                // reuse them.
                if (safePackages == null) {
                    safePackages = DisabledServiceManager.getInstance(getAndroidContext()).getTwoTypePackages();
                }
                if (whitePackages == null) {
                    whitePackages = DisabledServiceManager.getInstance(getAndroidContext()).getThreeTypePackages();
                }
                // Built from every activity that resolves MAIN with LAUNCHER, so a package with
                // several such activities appears more than once.
                if (launcherPackages == null || launcherPackages.isEmpty()) {
                    List<String> launchers = new ArrayList<String>();
                    Intent intent = new Intent("android.intent.action.MAIN", null);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    for (ResolveInfo ri : getAndroidContext().getPackageManager().queryIntentActivities(intent, 0)) {
                        launchers.add(ri.activityInfo.packageName);
                    }
                    launcherPackages = launchers;
                }
                if (homePackage == null) {
                    homePackage = getSystemHomePackage();
                }
                // For a system app, the result is true if it is in either list or has no launcher
                // activity. Example: a system app with a launcher icon that is in neither list
                // gives false.
                dropped = ListUtils.contains(packageName, safePackages)
                        || ListUtils.contains(packageName, whitePackages)
                        || !ListUtils.contains(packageName, launcherPackages);
            }

            // Once homePackage is known, this app's own package (compared case-insensitively) and
            // the home package always give true, even when they are not system apps.
            return homePackage != null
                    && (getAndroidContext().getPackageName().equalsIgnoreCase(packageName) || packageName.equals(homePackage))
                    ? true : dropped;
        }

    }

    // 返回系统自带的桌面应用包名
    private String getSystemHomePackage() {

        PackageManager packageManager = getAndroidContext().getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        String homeName = null;
        // Every activity that handles MAIN with HOME is a candidate.
        List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(intent, 0);
        if (homeActivities != null) {
            for (ResolveInfo i : homeActivities) {
                // One hard-coded package is skipped even when it is a system app.
                if (i.activityInfo.packageName.equals("com.lbe.security")) {
                    continue;
                }
                // Each system or updated-system match overwrites homeName, so the last one in
                // resolver order wins and non-system matches leave it as it was. Example: A
                // (system), B (user), C (system) gives C.
                homeName = (i.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && (i.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 ?
                        homeName : i.activityInfo.packageName;
            }
        }
        // Null when no system home activity is found.
        return homeName;
    }

    /**
     * Called from the worker thread started by the disable dialog's OK button; the messages it
     * sends are handled on the page's thread.
     */
    public final int disableSelectedApps() {
        // Disables each checked app with pm disable through the root shell; message 7 removes it
        // from the adapter. Returns the number disabled, or 0 if anything throws; in that case
        // close, reduceSize and clearChecked are skipped.
        int successCount = 0;
        // The iterator and the count both come from getCheckedApps before the shell is opened, and
        // systemAppCount is the number the final toast reports.
        Iterator<AppItem> it = SystemAppAdapter.getCheckedApps().iterator();
        systemAppCount = SystemAppAdapter.getCheckedApps().size();
        Logger.logDebug("AppMgrSystem", "mgrSystemAppList.size() : " + systemAppCount);
        try {

            // Any failure while obtaining or opening the shell is caught below and yields 0.
            ShellTerminal shell = (ShellTerminal) getAndroidContext().getSystemService("galdevio_root");
            ShellCommand cmd = new ShellCommand(shell.openShell());
            // Must be set before message 6, which reads its length and first label on the
            // handler's thread.
            disableLabels = SystemAppAdapter.getCheckedLabels();

            // Null labels send message 4 instead of opening the dialog with message 6.
            if (disableLabels == null) {
                handler.sendEmptyMessage(4);
            } else {
                Message msg = new Message();
                msg.what = 6;
                handler.sendMessage(msg);
            }
            while (it.hasNext()) {
                AppItem info = it.next();
                if (info.isChecked()) {
                    // The command goes in as two parts, the subcommand and the package name.
                    cmd.execute(new String[] {
                            "pm disable ", info.getPackageName()
                    });
                    Log.d("yhh", "info = " + info.getPackageName());
                    // the progress step takes the app out of the list on the UI thread
                    handler.obtainMessage(7, info).sendToTarget();
                    successCount++;
                    totalSize += info.getSize();
                } else {
                    successCount = 0;
                }
            }
            cmd.close();
            // Passes the combined size of the apps disabled in this run so the adapter can lower
            // its total.
            adapter.reduceSize(totalSize);
            // Clears the shared checked state, so the next button click sees zero checked apps.
            SystemAppAdapter.clearChecked();
        } catch (IOException e) {
            successCount = 0;
            e.printStackTrace();
        } catch (Exception e) {
            successCount = 0;
            e.printStackTrace();
        }
        return successCount;
    }
    
}

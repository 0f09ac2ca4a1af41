/*
 * Hosts the main screen as three tabs (memory analysis, system optimization, software management)
 * and an options popup menu that offers an update check and an about box. The update check runs
 * through SusUpdater, which reports back by posting messages to updateHandler. The handler turns
 * each known message code into a toast, but only after the user has started a check from the menu,
 * which updateStarted tracks. Dialogs are created on demand through onCreateDialog by numeric id,
 * and destroying this activity ends the whole process.
 */
package com.lenovo.optimizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevio.ui.AbsTabPageActivity;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.PopupMenuDialog;
import com.lenovo.optimizer.update.SusUpdater;
import com.lenovo.optimizer.update.VersionUpdateDialogActivity;

import unnamed.CrashHandler;
import unnamed.DeviceSupport;
import unnamed.Logger;
import unnamed.SoftwareManagerPage;
import unnamed.SystemOptimizePage;

/**
 * 应用程序主页面
 */
public class OptimizerMain extends AbsTabPageActivity {
    
    /**
     * 界面弹出菜单处理类
     */
    private PopupMenuDialog optionDialog;
    
    /**应用升级*/
    private Context          context;                             //上下文
    /**
     * Created anew each time the user taps update; updateHandler reads its queryResult when
     * message 16 arrives.
     */
    private SusUpdater       updater;                             //加入的lps升级模块时产生的变量
    /**
     * Gates updateHandler: messages are ignored until the user starts a check from the menu, and
     * initListeners resets this to false.
     */
    private boolean          updateStarted = false;               // 启动升级标志
    
    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        
        getTitleBar().setType(1);
    }
    
    @Override
    protected final void initTabs(AbsTabPageActivity.TabPageHolder holder) {
        // 设备优化处理
        DeviceSupport.optimize(context);
        
        // Clearing first means the holder ends up with exactly these three tabs even if it already
        // held some; each tab pairs a view from the layout with the page it shows.
        holder.clearTabs();
        View tabLeft = findViewById(R.id.left);
        holder.addTab(tabLeft, new MemoryAnalysis(this));
        
        View tabMid = findViewById(R.id.mid);
        holder.addTab(tabMid, new SystemOptimizePage(this));
        
        View tabRight = findViewById(R.id.right);
        holder.addTab(tabRight, new SoftwareManagerPage(this));
        
        // getInstance receives the context before the static verifyChannel call is made.
        Logger.getInstance(context);
        Logger.verifyChannel();
        
        new CrashHandler();
    }
    
    /*
     * (non-Javadoc)
     * @see com.galdevio.ui.AbsActivity#getContentLayoutId()
     */
    @Override
    protected final int getContentLayoutId() {
        return R.layout.main_screen;
    }
    
    /**
     * 设置Text显示
     * @param viewid 显示id
     * @param resid 资源id
     */
    private void setTextResource (int viewid, int resid) {
        TextView v = (TextView) findViewById(viewid);
        v.setText(resid);
    }
    
    /*
     * (non-Javadoc)
     * @see com.galdevio.ui.AbsActivity#initListeners()
     */
    @Override
    protected final void initListeners () {
        // Stores this activity as the shared context that updateHandler uses for its toasts and
        // that initTabs passes to device optimization.
        context = this;
        updateStarted = false;
        setTitle(R.string.app_name);
        
        // The three tab views are TextViews, and their labels are set here; initTabs binds the
        // same ids to their pages.
        setTextResource(R.id.left, R.string.app_label_storage);
        setTextResource(R.id.mid, R.string.app_label_optimizate);
        setTextResource(R.id.right, R.string.app_label_software);
    }
    
    /**
     * 获取升级消息句柄
     */
    private Handler updateHandler = new Handler() {
        
        @Override
        public final void handleMessage(final Message msg) {
            // updater is assigned before updateStarted becomes true, so when case 16 reads
            // updater.queryResult the updater already exists.
            if (updateStarted) {
                switch (msg.what) {
                    // Code 0 carries in arg1 the string resource id of the message to show; codes
                    // 10, 11 and 12 map to fixed messages for no network, too little storage and
                    // an update exception.
                    case 0:
                        CustomToast ct = new CustomToast(context, msg.arg1, Toast.LENGTH_LONG);
                        ct.show();
                        break;
                    case 10:
                        ct = new CustomToast(context, R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE, Toast.LENGTH_LONG);
                        ct.show();
                        break;
                    case 11:
                        ct = new CustomToast(context, R.string.SUS_MSG_INSUFFICIENTSTORAGESPACE, Toast.LENGTH_LONG);
                        ct.show();
                        break;
                    case 12:
                        ct = new CustomToast(context, R.string.SUS_MSG_UPDATE_EXCEPTION, Toast.LENGTH_LONG);
                        ct.show();
                        break;
                    case 16:
                        // Code 16 means the query finished and its outcome is in queryResult: 1
                        // shows the latest-version message, 2 the not-found message, 3 the
                        // exception message, and any other value shows nothing.
                        switch (updater.queryResult) {
                            case 1:
                                ct = new CustomToast(context, R.string.SUS_MSG_LATESTVERSION, Toast.LENGTH_LONG);
                                ct.show();
                                break;
                            case 2:
                                ct = new CustomToast(context, R.string.SUS_MSG_NOTFOUND, Toast.LENGTH_LONG);
                                ct.show();
                                break;
                            case 3:
                                ct = new CustomToast(context, R.string.SUS_MSG_UPDATE_EXCEPTION, Toast.LENGTH_LONG);
                                ct.show();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        // Id 1 builds the about dialog with the app name and version on two lines, id 2 builds the
        // options popup menu, and any other id returns null.
        switch (id) {
            case 1:
                FactoryDialog.Builder builder = new FactoryDialog.Builder(this);
                builder.setTitle(R.string.about).setMessage(this.getResources().getString(R.string.app_name) + "\n" + getVersionName(this)).setPositiveButton(R.string.turn_back, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                    }
                }).clearNegativeButton();
                dialog = builder.create();
                break;
            case 2:
                optionDialog = new PopupMenuDialog(this);
                optionDialog.setUpdateListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick (final View v) {
                        // The handler is passed in so the updater's results come back as messages
                        // to this activity.
                        updater = new SusUpdater(OptimizerMain.this, updateHandler);
                        updater.setActivityClass(VersionUpdateDialogActivity.class);
                        updater.checkForUpdate();
                        updateStarted = true;
                        optionDialog.dismiss();
                        
                    }
                });
                optionDialog.setAboutListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick (View v) {
                        optionDialog.dismiss();
                        // The AlertDialog is shown before setContentView is called, because an
                        // AlertDialog installs its own content when it is first shown and would
                        // otherwise replace the custom layout.
                        AlertDialog dialog = new AlertDialog.Builder(OptimizerMain.this).create();
                        dialog.show();
                        
                        View layout = LayoutInflater.from(OptimizerMain.this).inflate(R.layout.dialog_about, null);
                        TextView title = (TextView) layout.findViewById(R.id.dialog_about_title);
                        title.setText(R.string.about);
                        TextView msg = (TextView) layout.findViewById(R.id.app_version);
                        msg.setText(OptimizerMain.getVersionName(OptimizerMain.this));
                        Button btn_back = (Button) layout.findViewById(R.id.btn_back);
                        btn_back.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick (final View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(layout);
                    }
                });
                dialog = optionDialog;
                break;
            default:
                break;
        }
        return dialog;
    }
    
    /**
     * 获取应用程序版本信息
     * @param context 上下文变量
     * @return 应用程序版本信息
     */
    private static String getVersionName (final Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A missing or empty version name and any lookup failure all yield an empty string, so
            // callers always get a non-null value.
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Ends the whole process once this activity is destroyed, so nothing else in the app keeps
        // running after the main screen closes.
        System.exit(0);
    }
    
    @Override
    protected final Intent getBackIntent() {
        return null;
    }
}

/*
 * Shows one installed package's icon, label, version and an optional suggestion, and lets the user
 * freeze or unfreeze the whole package through a root shell, kill its process and toggle groups of
 * its broadcast receivers. initListeners reads the package name and the kill-button flag from the
 * launching intent, and onInitialize needs that pkgName for every lookup, so initListeners must
 * run first. onInitialize wires the buttons and starts the adapter's load, showing progress until
 * the adapter's onLoadFinished hides it. The freeze state is the shared disabled flag, mirrored by
 * freezeIcon and the button text. Killing the process messages handler, which shows a toast and
 * closes the activity a second later.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

import java.io.IOException;

import unnamed.AppManagerProxy;
import unnamed.AppSettings;
import unnamed.DisableServiceManager;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

public class ApplicationIntentActivity extends AbsActivity {

    /**
     * Created on first onInitialize and reused; supplies the icon, label and version for pkgName,
     * and the label for the disable dialog and the kill toast.
     */
    private AppSettings infoProvider;
    private Context context;
    private ApplicationIntentAdapter adapter;
    /**
     * Stays false unless the caller sets the "displayClearProcessBtn" extra, so the kill button is
     * hidden by default.
     */
    private boolean showClearProcessButton = false;

    private Button clearProcessButton;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.receiver_for_application;
    }

    @Override
    protected final void initListeners() {
        context = this;
        // May be null if the extra is absent; isInstalledPackage then returns false, so no pm
        // command is run for it.
        pkgName = getIntent().getStringExtra("pkgname");
        showClearProcessButton = getIntent().getBooleanExtra("displayClearProcessBtn", false);
        Log.d("ApplicationIntentActivity", "packagename=" + pkgName);
        setTitle(R.string.receiver_application_title);
    }

    /**
     * A package counts as system if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set, so an
     * updated preinstalled app also gets the confirmation dialog before it is disabled.
     */
    private boolean isSystemApp() {
        boolean isSys = false;
        PackageManager pm = context.getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(pkgName, 0);
            int flag = pInfo.applicationInfo.flags;
            if ((flag & ApplicationInfo.FLAG_SYSTEM) != 0 || (flag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                isSys = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // an unknown package is treated as a non-system app
        }
        return isSys;
    }

    /**
     * Checked before each pm command: true only if the package lookup succeeds and the returned
     * package name equals pkgName.
     */
    private boolean isInstalledPackage() {
        if (pkgName == null) {
            return false;
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            return pInfo != null && pkgName.equals(pInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        if (null == infoProvider) {
            infoProvider = AppSettings.getInstance(this);
        }

        ImageView icon = (ImageView) findViewById(R.id.app_icon);
        Drawable d = infoProvider.getAppIcon(pkgName);
        icon.setImageDrawable(d);
        freezeIcon = (ImageView) findViewById(R.id.freeze_icon);
        TextView title = (TextView) findViewById(R.id.app_name);
        title.setText(infoProvider.getAppLabel(pkgName));
        TextView version = (TextView) findViewById(R.id.app_version);
        version.setText(infoProvider.getVersionName(pkgName));
        TextView suggest = (TextView) findViewById(R.id.suggest);
        // A null suggestion hides the view; the text is still set either way.
        CharSequence suggestion = DisableServiceManager.getInstance(getContext())
            .getSuggestion(pkgName);
        if (suggestion == null) {
            suggest.setVisibility(View.GONE);
        } else {
            suggest.setVisibility(View.VISIBLE);
        }
        suggest.setText(suggestion);

        // The button's action depends on disabled: when true it runs pm enable, otherwise it runs
        // pm disable, asking for confirmation first for system apps. disabled starts false on each
        // creation and nothing here reads the package's real state, so the first tap takes the
        // disable path.
        disableButton = (Button) findViewById(R.id.btn_disable_app);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (disabled) {
                     if (disabled) {
                         // The root shell comes from the "galdevio_root" system service. waitFor
                         // blocks until pm returns, and the session is closed afterwards. An
                         // IOException is only printed, and the UI below switches to the enabled
                         // state anyway.
                         ShellTerminal term = (ShellTerminal)
                             getContext().getSystemService("galdevio_root");
                         ShellCommand cmd = new ShellCommand(term.getSession());
                         try {
                             if (isInstalledPackage()) {
                                 cmd.run("pm enable " + pkgName).waitFor();
                             }
                             cmd.close();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                         // Mirrors the new state: the freeze mark is hidden and the button offers
                         // to disable again.
                         freezeIcon.setVisibility(View.GONE);
                         disableButton.setText(R.string.receiver_application_disable_application);
                         disabled = false;
                     }
                 } else {
                     if (isSystemApp()) {
                         // For system apps the disable runs only from this dialog's positive
                         // button; the message inserts the app label into disable_system_app_msg.
                         new FactoryDialog.Builder(context)
                         .setTitle(R.string.item_label_reduce_weight)
                         .setMessage(getResources().getString(R.string.disable_system_app_msg, infoProvider.getAppLabel(pkgName)))
                         .setPositiveButton(R.string.reduce_weight_dialog_ok, new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 dialog.dismiss();
                                 // The flag is checked again inside the callback, so a confirm
                                 // while disabled is already true changes nothing.
                                 if (!disabled) {
                                     ShellTerminal term = (ShellTerminal)
                                             getContext().getSystemService("galdevio_root");
                                     ShellCommand cmd = new ShellCommand(term.getSession());
                                     try {
                                         if (isInstalledPackage()) {
                                             cmd.run("pm disable " + pkgName).waitFor();
                                         }
                                         cmd.close();
                                     } catch (IOException e) {
                                         e.printStackTrace();
                                     }
                                     freezeIcon.setVisibility(View.VISIBLE);
                                     disableButton.setText(R.string.receiver_application_enable_application);
                                     disabled = true;
                                 }
                             }
                        })
                        .setNegativeButton(R.string.reduce_weight_dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                        }).create().show();
                     } else {
                         // Non-system apps are disabled at once with the same steps as the
                         // dialog's positive button: pm disable, show the freeze mark, and relabel
                         // the button to enable.
                         if (!disabled) {
                             ShellTerminal term = (ShellTerminal)
                                     getContext().getSystemService("galdevio_root");
                             ShellCommand cmd = new ShellCommand(term.getSession());
                             try {
                                 if (isInstalledPackage()) {
                                     cmd.run("pm disable " + pkgName).waitFor();
                                 }
                                 cmd.close();
                             } catch (IOException e) {
                                 e.printStackTrace();
                             }
                             freezeIcon.setVisibility(View.VISIBLE);
                             disableButton.setText(R.string.receiver_application_enable_application);
                             disabled = true;
                         }
                     }
                 }
            }
        });

        clearProcessButton = (Button) findViewById(R.id.btn_clear_process);
        clearProcessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The process is killed through AppManagerProxy, and then message 0 makes handler
                // show the toast and schedule finish.
                AppManagerProxy appManager = new AppManagerProxy(getContext());
                appManager.killProcess(pkgName);
                handler.sendEmptyMessage(0);
            }
        });

        if (showClearProcessButton) {
            clearProcessButton.setVisibility(View.VISIBLE);
        } else {
            clearProcessButton.setVisibility(View.GONE);
        }

        // The adapter loads this package's receiver groups. The click handler below reads the
        // row's plain tag as an IntentGroupItem, while bindView stores its holder under a keyed
        // tag, so the two tags do not overwrite each other.
        adapter = new ApplicationIntentAdapter(context, pkgName);
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Without root, receiver states are left alone and only the explanatory dialog is
                // shown.
                if(isRooted()) {
                    IntentGroupItem item = (IntentGroupItem) view.getTag();
                    // Requests the opposite of isAnyEnabled for the whole group: a group with any
                    // enabled receiver is switched off, and a group with none enabled is switched
                    // on.
                    boolean enabled = item.isAnyEnabled();
                    adapter.setReceiverEnabled(item, !enabled);
                    adapter.notifyDataSetChanged();
                } else {
                    showAutorunTip();
                }
            }
        });
        // The spinner shown next is hidden by ApplicationIntentAdapter.onLoadFinished when loading
        // completes.
        adapter.loadItems();
        setProgressShown(true);
    }

    ImageView freezeIcon;
    Button disableButton;
    String pkgName;
    /**
     * Package freeze state shared by the button listener and the dialog callback. It is only ever
     * set by those actions.
     */
    boolean disabled = false;
    /**
     * what 0 shows a toast with the app label and queues what 1 after 1000 ms. what 1 finishes the
     * activity with the slide animations. Other values are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                String text = ApplicationIntentActivity.this.getString(R.string.receiver_clear_process_msg,
                        ApplicationIntentActivity.this.infoProvider.getAppLabel(ApplicationIntentActivity.this.pkgName));
                CustomToast toast = new CustomToast(ApplicationIntentActivity.this.getContext(), text, Toast.LENGTH_SHORT);
                toast.show();
                this.sendEmptyMessageDelayed(1, 1000L);
                break;
            }

            case 1:
                ApplicationIntentActivity.this.finish();
                ApplicationIntentActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            }
        }
    };

    /**
     * A single-button dialog explaining that root is needed to change receiver states.
     */
    public final void showAutorunTip() {

        FactoryDialog dialog = new FactoryDialog.Builder(context)
                .setTitle(R.string.item_label_autorun)
                .setMessageResource(R.string.autorun_dialog_msg_root_tip)
                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }

    /**
     * Caches a row's icon, label and switch views. The switch shows the enabled state through its
     * selected flag.
     */
    private final class ItemViewHolder {
        private ImageView icon = null;
        private TextView label;
        private ImageView switcher;

        public ItemViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            label = (TextView) convertView.findViewById(R.id.label);
            switcher = (ImageView) convertView.findViewById(R.id.switcher);
        }

        public final void setIcon(Drawable icon) {
            this.icon.setImageDrawable(icon);
        }

        public final void setLabel(String title) {
            label.setText(title);
        }

        public final void setSwitch(boolean enabled) {
            switcher.setSelected(enabled);
        }
    }

    protected final class ApplicationIntentAdapter extends
            PackageReceiverListAdapter {

        public ApplicationIntentAdapter(Context context, String pkgName) {
            super(context, pkgName);
        }

        /**
         * Calls the base class first, then refreshes the rows and hides the spinner shown in
         * onInitialize.
         */
        @Override
        public final void onLoadFinished() {
            super.onLoadFinished();
            notifyDataSetChanged();
            setProgressShown(false);
        }

        @Override
        protected final void bindView(View convertView, IntentGroupItem item) {
            // A new holder is built on every bind and stored under the key convertView.getId(). A
            // keyed setTag requires that id to be one declared in the app's resources, or the
            // framework throws. The switch reflects isAnyEnabled.
            convertView.setTag(convertView.getId(), new ItemViewHolder(
                    convertView));
            ItemViewHolder holder = (ItemViewHolder) convertView
                    .getTag(convertView.getId());
            holder.setIcon(item.getIcon());
            holder.setLabel(item.getTitle());
            holder.setSwitch(item.isAnyEnabled());
        }
    }
}

/*
 * Represents one named group of intent actions for a single package. Both constructors run
 * loadReceivers, which finds that package's broadcast receivers for the actions and records
 * whether each is currently enabled, so building an item queries PackageManager; the loader builds
 * items in a background task. isAnyEnabled drives the row switch. enableAll and disableAll change
 * only the receivers whose state differs, through the RootChecker service "galdevio_package".
 */
package com.lenovo.optimizer.intentmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import unnamed.RootChecker;

public final class IntentGroupItem {

    private Context context;
    private String pkgName;
    private String intents;
    private String title;
    private Drawable icon;
    private List<ReceiverComponent> receivers;

    public IntentGroupItem(Context context, String pkgName, Drawable icon, String intents, String title) {
        this.context = context;
        this.pkgName = pkgName;
        this.icon = icon;
        this.intents = intents;
        this.title = title;
        loadReceivers(this.intents);
    }

    /**
     * This form leaves icon and title null.
     */
    public IntentGroupItem(Context context, String pkgName, String intents) {
        this.context = context;
        this.pkgName = pkgName;
        this.intents = intents;
        loadReceivers(this.intents);
    }

    /**
     * Parses a comma separated list of "action[@scheme]" entries and collects
     * this package's broadcast receivers for them.
     */
    private void loadReceivers(String intentSpec) {
        String[] intents = intentSpec.split(",");
        List<Intent> intentList = null;

        for (String spec : intents) {
            String[] parts = spec.split("@");
            Intent intent = new Intent(parts[0]);
            if (parts.length > 1) {
                intent.setData(Uri.parse(parts[1] + "://"));
            }
            if (intentList == null) {
                intentList = new ArrayList<Intent>();
            }
            intentList.add(intent);
        }

        for (Intent intent : intentList) {
            try {
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resolves = pm.queryBroadcastReceivers(intent, 600);
                for (ResolveInfo resolve : resolves) {
                    String packageName = resolve.activityInfo.applicationInfo.packageName;
                    // Only receivers declared by pkgName are kept. A receiver that matches two
                    // actions of the group is added once per action.
                    if (packageName.equals(pkgName)) {
                        int setting = pm.getComponentEnabledSetting(new ComponentName(packageName, resolve.activityInfo.name));
                        // DEFAULT counts as enabled, so a receiver that was never toggled counts
                        // as on; every disabled state counts as off.
                        boolean settingEnabled = setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                              || setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                        if (null == receivers) {
                            receivers = new ArrayList<ReceiverComponent>();
                        }
                        receivers.add(new ReceiverComponent(resolve, settingEnabled));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final String getTitle() {
        return title;
    }

    public final Drawable getIcon() {
        return icon;
    }

    /**
     * False both when no receiver matched and when the list was never created.
     */
    public final boolean hasReceivers() {
        return receivers != null && !receivers.isEmpty();
    }

    public final boolean isAnyEnabled() {
        boolean enabled = false;
        if (null != receivers) {
            for (ReceiverComponent rc : receivers) {
                if (rc.isEnabled()) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * Receivers that are already enabled are skipped, so setEnabled is called only for those that
     * change.
     */
    public final void enableAll() {
        if (null != receivers) {
            RootChecker pm = (RootChecker) context.getSystemService("galdevio_package");
            for (ReceiverComponent rc : receivers) {
                if (!rc.isEnabled()) {
                    rc.setEnabled(true, pm);
                }
            }
        }
    }

    /**
     * Mirror of enableAll: only receivers that are currently enabled are switched off.
     */
    public final void disableAll() {
        if (null != receivers) {
            RootChecker pm = (RootChecker) context.getSystemService("galdevio_package");
            for (ReceiverComponent rc : receivers) {
                if (rc.isEnabled()) {
                    rc.setEnabled(false, pm);
                }
            }
        }
    }
}

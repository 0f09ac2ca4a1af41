/*
 * Holds a label and an icon together with the receivers gathered under them. It reports whether
 * any receiver is enabled and switches all of them to one state. setEnabled fetches the
 * RootChecker service "galdevio_package" from the given context on first use and then keeps it.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import unnamed.RootChecker;

public final class ReceiverItem {
    private List<ReceiverComponent> receivers;
    private String label = null;
    private Drawable icon;
    RootChecker packageManager;

    public ReceiverItem(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    /**
     * Each call wraps the ResolveInfo with its starting state; the same receiver is not checked
     * for and can be added twice.
     */
    public final void addReceiver(ResolveInfo receiver, boolean enabled) {
        if (null == receivers) {
            receivers = new ArrayList<ReceiverComponent>();
        }
        receivers.add(new ReceiverComponent(receiver, enabled));
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean hasEnabled() {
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
     * Every receiver is passed the requested state, including those already in it. With no
     * receivers nothing changes, but the service is still fetched and kept.
     */
    public final void setEnabled(boolean enabled, Context context) {
        if (packageManager == null) {
            packageManager = (RootChecker) context.getSystemService("galdevio_package");
        }
        if (null != receivers && !receivers.isEmpty()) {
            for (ReceiverComponent rc : receivers) {
                rc.setEnabled(enabled, packageManager);
            }
        }
    }
}

/*
 * Wraps one resolved broadcast receiver together with a cached enabled flag. setEnabled changes
 * the component's state through PackageCleaner and updates the flag only when that call succeeds.
 * The flag therefore holds either the value given at construction or the last change that
 * succeeded.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import unnamed.OptimizerException;
import unnamed.PackageCleaner;

public final class ReceiverComponent {
	private ResolveInfo info;
    private boolean enabled;
    public ReceiverComponent(ResolveInfo info, boolean enabled) {
        this.info = info;
        this.enabled = enabled;
    }
    public final boolean isEnabled() {
        return enabled;
    }
    private ComponentName getComponentName() {
        return new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name);
    }
    public final String getPackageName() {
        ApplicationInfo app = info.activityInfo.applicationInfo;
        return app.packageName;
    }
    public final void setEnabled(boolean value, PackageCleaner packagemanager) {
        // No call is made when the requested state matches the cached one.
        if (this.enabled != value) {
            try {
				if (value) {
				    packagemanager.setComponentState(getComponentName(),
				            PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
				} else {
					packagemanager.setComponentState(getComponentName(),
				            PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				}
				// Reached only if setComponentState did not throw; on OptimizerException the flag
				// keeps its old value and the error is only printed.
				this.enabled = value;
			} catch (OptimizerException e) {
				e.printStackTrace();
			}
        }
    }
}

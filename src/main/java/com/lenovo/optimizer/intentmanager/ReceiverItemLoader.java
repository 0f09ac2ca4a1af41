/*
 * Builds one ReceiverItem per package that receives any intent in a comma-separated list of specs,
 * recording each of its receivers and whether each is enabled. The constructor fills the
 * ignored-package list. ReceiverLoadTask resolves every spec in the background, merges hits per
 * package in packageItems, and passes the list to the callback on the UI thread. packageItems
 * belongs to the loader, not the task, so a second task on the same loader adds receivers to the
 * same ReceiverItem objects.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galdevio.ui.DisabledServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.QueryCallback;
import unnamed.WhiteListLoader;

public final class ReceiverItemLoader {
	private Context context;
	/**
	 * Keyed by package name; kept across tasks run on this loader.
	 */
	private HashMap<String, ReceiverItem> packageItems = new HashMap<String, ReceiverItem>();
	private String intents;
	PackageManager packageManager;
	private List<String> ignoredPackages;

	final class ReceiverLoadTask extends AsyncTask {
		private QueryCallback<List<ReceiverItem>> callback;

		public ReceiverLoadTask(QueryCallback<List<ReceiverItem>> callback) {
			this.callback = callback;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Empty, not null, when no receiver is left, so the list still finishes loading.
			List<ReceiverItem> items = new ArrayList<ReceiverItem>();
			// Each entry is "action" or "action@scheme", separated by commas.
			for (String spec : intents.split(",")) {
				// The try covers one spec at a time, so a spec that fails is printed and skipped
				// while the other specs still load.
				try {
					String[] parts = spec.split("@");
					Intent intent = new Intent(parts[0]);
					if (parts.length > 1) {
						intent.setData(Uri.parse(parts[1] + "://"));
					}
					PackageManager pm = context.getPackageManager();
					for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 600)) {
						String packageName = info.activityInfo.applicationInfo.packageName;
						// Ignored packages are skipped before any item is created, so they never
						// get an entry.
						if (ignoredPackages != null && ignoredPackages.contains(packageName)) {
							continue;
						}
						WhiteListLoader.getWhiteListEntry(context, packageName);
						// The first receiver found for a package creates its item with label and
						// icon; later receivers of that package reuse that item.
						if (!packageItems.containsKey(packageName)) {
							String label = info.activityInfo.applicationInfo.loadLabel(
									packageManager).toString();
							if (label == null) {
								label = packageName;
							}
							Log.d("ReceiverItemManager", "package=" + packageName + " label=" + label);
							Drawable icon = info.activityInfo.applicationInfo.loadIcon(packageManager);
							ReceiverItem item = new ReceiverItem(label, icon);
							packageItems.put(packageName, item);
						}
						ReceiverItem item = packageItems.get(packageName);
						boolean enabled = false;
						// When the whole application is disabled, every one of its receivers
						// counts as disabled, whatever its component setting.
						if (!info.activityInfo.applicationInfo.enabled) {
							enabled = false;
						} else {
							int enabledSetting = packageManager.getComponentEnabledSetting(
									new ComponentName(packageName, info.activityInfo.name));
							// DEFAULT and ENABLED count as enabled; any other setting counts as
							// disabled.
							enabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
									enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
						}
						item.addReceiver(info, enabled);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Order follows HashMap iteration and is arbitrary; the adapter sorts afterwards.
			for (String packageName : packageItems.keySet()) {
				items.add(packageItems.get(packageName));
			}
			return items;
		}

		@Override
		protected final void onPostExecute(Object result) {
			List<ReceiverItem> items = (List<ReceiverItem>) result;
			if (callback != null) {
				callback.onResult(items);
			}
		}

	}

	public ReceiverItemLoader(Context context, String intents) {
		this.context = context;
		this.intents = intents;
		packageManager = this.context.getPackageManager();
		// Ignores the packages from both DisabledServiceManager lists, the launcher package and
		// this app itself, so none of them is listed.
		if (ignoredPackages == null) {
            ignoredPackages = new ArrayList<String>();
            ignoredPackages.addAll(DisabledServiceManager.getInstance(this.context).getTwoTypePackages());
            ignoredPackages.addAll(DisabledServiceManager.getInstance(this.context).getThreeTypePackages());
            ignoredPackages.add(IntentConfig.getLauncherPackage(this.context));
            ignoredPackages.add(this.context.getPackageName());
        }
	}

}

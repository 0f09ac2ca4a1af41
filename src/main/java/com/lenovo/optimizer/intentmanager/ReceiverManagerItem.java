/*
 * One intent group: a title, an icon and a comma-separated spec. On construction it resolves every
 * broadcast receiver for each spec, keeps a ReceiverComponent per receiver, and records for each
 * package whether any of its receivers is enabled. getSummary formats the title, the
 * enabled-package count and the total count into a highlighted string resource. Because the
 * queries run in the constructor, building an item does blocking package-manager work.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.HighlightText;

public final class ReceiverManagerItem {
	private List<ReceiverComponent> receivers;
	private List<String> ignoreList;
	private Drawable icon;
	private Context context;
	private String title;
	private String intents;
	/**
	 * Maps a package to true if at least one of its recorded receivers in this group is enabled;
	 * null until the first receiver is recorded.
	 */
	private HashMap<String, Boolean> packageStates;

	public ReceiverManagerItem(Context context, Drawable icon, String intents, String title,
			List<String> ignoreList) {
		this.icon = icon;
		this.context = context;
		this.title = title;
		this.intents = intents;
		this.ignoreList = ignoreList;
		loadReceivers(intents);
	}

	public final Drawable getIcon() {
		return icon;
	}

	public final String getTitle() {
		return title;
	}

	public final String getIntents() {
		return intents;
	}

	public final int getPackageCount() {
		return packageStates == null ? 0 : packageStates.size();
	}

	public final CharSequence getSummary() {
		// Example: packages A=true, B=false and C=true give enabled 2 and a package count of 3,
		// both passed to the format string after the title.
		int enabled = 0;
		if (packageStates != null) {
			for (String packageName : packageStates.keySet()) {
				if (packageStates.get(packageName).booleanValue()) {
					enabled++;
				}
			}
		}
		String summary = context.getString(R.string.receiver_manager_comment,
				title, enabled, getPackageCount());
		HighlightText colorStr = new HighlightText(summary,
		context.getResources().getColor(R.color.highlight));
		return colorStr.toSpannable();
	}

	private void loadReceivers(String intents) {
		// Each entry is "action" or "action@scheme", separated by commas.
		String[] group = intents.split(",");
		for (String spec : group) {
			// The try covers one spec at a time, so a spec that fails is printed and the next spec
			// is still tried.
			try {
				String[] parts = spec.split("@");
				Intent intent = new Intent(parts[0]);
				if (parts.length > 1) {
					intent.setData(Uri.parse(parts[1] + "://"));
				}
				PackageManager pm = context.getPackageManager();
				for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 600)) {
					ApplicationInfo app = info.activityInfo.applicationInfo;
					// Receivers of a disabled application are skipped entirely, not recorded as
					// disabled.
					if (!app.enabled) {
						continue;
					}
					int enabledSetting = pm.getComponentEnabledSetting(
							new ComponentName(app.packageName, info.activityInfo.name));
					if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
							enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
						Log.d("ReceiverManagerItem", app.packageName + "is true");
					}
					boolean enabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
							|| enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
					String packageName = info.activityInfo.applicationInfo.packageName;
					// Ignored packages are filtered here, so they add nothing to packageStates or
					// receivers.
					if (ignoreList != null && ignoreList.contains(packageName)) {
						continue;
					}
					if (packageStates == null) {
						packageStates = new HashMap<String,Boolean>();
					}
					// Once a package is true it stays true. Example: receivers disabled, enabled,
					// disabled give false, then true, then true.
					if (packageStates.containsKey(packageName)) {
						if (enabled) {
							packageStates.put(packageName, enabled);
						}
					} else {
						packageStates.put(packageName, enabled);
					}
					if (receivers == null) {
						receivers = new ArrayList<ReceiverComponent>();
					}
					// Every receiver is added, including several from the same package; the list
					// stays null when none is recorded.
					receivers.add(new ReceiverComponent(info, enabled));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when no receiver was recorded.
	 */
	public final List<ReceiverComponent> getReceivers() {
		return receivers;
	}

	public final String getIntentSpec() {
		return intents;
	}
}

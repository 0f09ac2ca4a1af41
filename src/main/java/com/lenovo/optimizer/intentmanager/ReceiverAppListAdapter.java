/*
 * Regroups the intent-oriented data from IntentItemLoader by package. The receivers of each
 * ReceiverManagerItem are folded into one ReceiverAppInfo per package name, which collects every
 * intent that package listens for. The rows are then sorted: apps with an enabled receiver come
 * first, then the rest, each by summary text under a Chinese-locale collator. Subclasses bind each
 * row, and onLoadFinished is a hook called after the view is notified.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.ClearableAdapter;
import unnamed.PackageCleaner;
import unnamed.QueryCallback;

public abstract class ReceiverAppListAdapter
extends ArrayAdapter<ReceiverAppInfo> implements ClearableAdapter {
	private boolean showSystemApps;
	Context context;
	private IntentItemLoader loader;
	/**
	 * Shared by all instances; the Collator compares by locale rules, not by raw char codes.
	 */
	static final Collator collator = Collator.getInstance(Locale.CHINA);

	public ReceiverAppListAdapter(Context context) {
		super(context, R.layout.receiver_app_list_item);
		this.context = context;
		loader = new IntentItemLoader(context);
		PackageCleaner pm = new PackageCleaner(context);
		showSystemApps = pm.isSystemAppsVisible();
	}

	@Override
	public void clear() {
        super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(R.layout.receiver_app_list_item, parent, false);
		}
		ReceiverAppInfo receiver = getItem(position);
		bindView(view, receiver);
		view.setTag(getItem(position));
		return view;
	}

	protected abstract void bindView(View view, ReceiverAppInfo item);

	@Override
	public void onLoadFinished() {}

	public final void loadApps() {
		// Rows are appended to whatever the adapter already holds; this method does not clear
		// first.
		loader.loadItems(new QueryCallback() {
			@Override
			public void onResult(Object result) {
				List<ReceiverManagerItem> items = (List) result;
				HashMap<String,ReceiverAppInfo> packageToApp = new HashMap<String,ReceiverAppInfo>();
				packageToApp.clear();
				for (ReceiverManagerItem item : items) {
					String intent = item.getIntentSpec();
					String description = item.getTitle();
					List<ReceiverComponent> receivers = item.getReceivers();
					// An item whose receivers were all skipped or unresolved has a null list and
					// adds nothing.
					if (receivers == null) {
						continue;
					}
					for (ReceiverComponent receiver : receivers) {
						String packageName = receiver.getPackageName();
						ReceiverAppInfo receiverApp;
						// Example: if package P receives groups A and B, the hit from A creates
						// P's ReceiverAppInfo and the hit from B only adds B's intent and
						// receiver, giving one row with two intents.
						if (packageToApp.containsKey(packageName)) {
							receiverApp = packageToApp.get(packageName);
							receiverApp.addIntent(intent, description, receiver);
						} else {
							receiverApp = new ReceiverAppInfo(context, packageName);
							receiverApp.addIntent(intent, description, receiver);
							packageToApp.put(packageName, receiverApp);
						}
					}
				}
				// HashMap iteration order is arbitrary, so the sort below decides the final order.
				for (String packageName : packageToApp.keySet()) {
					add(packageToApp.get(packageName));
				}
				sort(new Comparator<ReceiverAppInfo>() {
					public int compare(ReceiverAppInfo object1,
							ReceiverAppInfo object2) {
						// Example: X is enabled with summary "b" and Y is disabled with summary
						// "a"; X sorts first even though "a" collates before "b".
						if (object1.hasEnabled() && !object2.hasEnabled()) {
							return -1;
						} else if (!object1.hasEnabled() && object2.hasEnabled()) {
							return 1;
						}
						String key1 = object1.getSummary();
						String key2 = object2.getSummary();
						return collator.compare(key1, key2);
					}
				});
				notifyDataSetChanged();
				onLoadFinished();
			}
		});
	}
}

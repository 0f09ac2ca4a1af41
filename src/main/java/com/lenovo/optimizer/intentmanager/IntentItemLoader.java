/*
 * Builds one ReceiverManagerItem per configured intent group off the main thread and hands the
 * list to a callback. The constructor reads three resource arrays (intent specs, titles, icons)
 * that are indexed together. loadItems fills the ignored-package list once, then starts a task
 * whose doInBackground pairs entry i of each array and whose onPostExecute delivers the list on
 * the UI thread. The ignored list is shared by every item the task builds, so it has to be filled
 * before the task runs, which loadItems does.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.galdevio.ui.DisabledServiceManager;
import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.QueryCallback;

public final class IntentItemLoader {
	private Context context;
	/**
	 * intents, titles and icons are parallel: entry i of each describes the same group, so the
	 * resource arrays must keep the same order and titles needs at least as many entries as
	 * intents.
	 */
	private String[] intents;
	private String[] titles;
	private Drawable[] icons;
	private List<String> ignoredPackages;

	private final class IntentItemLoadTask extends AsyncTask {
		private QueryCallback<List<ReceiverManagerItem>> callback;

		public IntentItemLoadTask(QueryCallback<List<ReceiverManagerItem>> callback) {
			this.callback = callback;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays null when the intents array is empty, so the callback then receives null
			// rather than an empty list.
			List<ReceiverManagerItem> items = null;
			int length = intents.length;
			for (int i = 0; i < length; i++) {
				// Each ReceiverManagerItem queries the package manager in its constructor, so this
				// loop is the slow part that runs in the background.
				ReceiverManagerItem item = new ReceiverManagerItem(context,
						icons[i], intents[i], titles[i], ignoredPackages);
				if (items == null) {
					items = new ArrayList<ReceiverManagerItem>();
				}
				items.add(item);
			}
			return items;
		}

		@Override
		protected final void onPostExecute(Object result) {
			List<ReceiverManagerItem> items = (List<ReceiverManagerItem>) result;
			if (callback != null) {
				callback.onResult(items);
			}
		}

	}

	public IntentItemLoader(Context context) {
		this.context = context;
		this.intents = this.context.getResources().getStringArray(R.array.key_intents);
		this.titles = this.context.getResources().getStringArray(R.array.key_intents_name);
		// Sized by the intent count so icons[i] lines up with intents[i]; if the icon array is
		// shorter, the trailing entries stay null.
		icons = new Drawable[intents.length];
        TypedArray iconKeys = this.context.getResources().obtainTypedArray(R.array.key_intents_icon);
        int count = iconKeys.length();
        for (int i = 0; i < count; i++) {
            icons[i] = iconKeys.getDrawable(i);
        }
	}

	public final void loadItems(QueryCallback<List<ReceiverManagerItem>> callback) {
		// Filled on the first call only and reused by later calls, so those calls keep the package
		// lists read the first time.
		if (ignoredPackages == null) {
            ignoredPackages = new ArrayList<String>();
            ignoredPackages.addAll(DisabledServiceManager.getInstance(context).getTwoTypePackages());
            ignoredPackages.addAll(DisabledServiceManager.getInstance(context).getThreeTypePackages());
            ignoredPackages.add(IntentConfig.getLauncherPackage(context));
            ignoredPackages.add(context.getPackageName());
        }
		// A new task is made on each call because an AsyncTask instance can be executed only once.
		IntentItemLoadTask itemLoadTask = new IntentItemLoadTask(callback);
		itemLoadTask.execute();
	}

}

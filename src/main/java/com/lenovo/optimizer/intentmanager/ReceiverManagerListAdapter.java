/*
 * List adapter over the intent groups from IntentItemLoader. loadItems clears the list and loads
 * every group in the background. The callback keeps only groups with at least one package,
 * notifies the view and calls onLoadFinished. Subclasses bind each row through bindView.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import java.util.List;

import unnamed.ClearableAdapter;
import unnamed.QueryCallback;

public abstract class ReceiverManagerListAdapter
extends ArrayAdapter<ReceiverManagerItem> implements ClearableAdapter {
	private IntentItemLoader loader;

	public ReceiverManagerListAdapter(Context context) {
		super(context, R.layout.receiver_manager_list_item);
		loader = new IntentItemLoader(context);
	}

	@Override
	public void onLoadFinished() {}

	public final void loadItems() {
		// Cleared before loading because the callback only appends.
		clear();
		loader.loadItems(new QueryCallback() {
			@Override
			public void onResult(Object result) {
				for (ReceiverManagerItem item : (List<ReceiverManagerItem>) result) {
					// A group whose receivers were all ignored, belong to disabled apps, or failed
					// to resolve has a count of 0 and is hidden.
					if (item.getPackageCount() != 0) {
						add(item);
					}
				}
				notifyDataSetChanged();
				onLoadFinished();
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(R.layout.receiver_manager_list_item, parent, false);
		}
		ReceiverManagerItem item = getItem(position);
		bindView(view, item);
		// The tag holds the bound item so click handlers can read it back from the row view.
		view.setTag(getItem(position));
		return view;
	}

	protected abstract void bindView(View view, ReceiverManagerItem item);

	@Override
	public int getCount() {
		return super.getCount();
	}
}

/*
 * List adapter for one package's intent groups. loadItems clears the list and runs the loader's
 * GroupLoadTask for that package. In the callback it adds only the groups that have receivers,
 * then notifies the view and calls the onLoadFinished hook. Subclasses fill each row through
 * bindView, and setReceiverEnabled switches every receiver of a group on or off at once.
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

public abstract class PackageReceiverListAdapter
extends ArrayAdapter<IntentGroupItem> implements ClearableAdapter {
	private IntentGroupLoader loader;
	private Context context;
	private String packageName;

	public PackageReceiverListAdapter(Context context, String packageName) {
		super(context, R.layout.receiver_list_item);
		this.context = context;
		this.packageName = packageName;
		loader = new IntentGroupLoader(context, this.packageName);
	}

	public final void loadItems() {
		// Cleared before the load starts, because the callback only appends and rows from an
		// earlier load would otherwise remain.
		clear();
		loader.new GroupLoadTask(new QueryCallback() {
			@Override
			public void onResult(Object result) {
				for (IntentGroupItem item : (List<IntentGroupItem>) result) {
					// Groups with no receivers are dropped so they get no row.
					if (item.hasReceivers()) {
						add(item);
					}
				}
				notifyDataSetChanged();
				onLoadFinished();
			}
		}).execute();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(R.layout.receiver_list_item, parent, false);
		}
		IntentGroupItem item = getItem(position);
		bindView(view, item);
		// The tag holds the bound item so click handlers can read it back from the row view.
		view.setTag(getItem(position));
		return view;
	}

	protected abstract void bindView(View view, IntentGroupItem item);

	@Override
	public void onLoadFinished() {}

	public static void setReceiverEnabled(IntentGroupItem item, boolean enabled) {
		if (enabled) {
			item.enableAll();
		} else {
			item.disableAll();
		}
	}
}

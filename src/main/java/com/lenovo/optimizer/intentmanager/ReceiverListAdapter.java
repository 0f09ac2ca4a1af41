/*
 * Lists the apps that receive a given set of intents, one ReceiverItem per package, loaded through
 * ReceiverItemLoader. loadItems clears the list and runs a load task. Its callback adds every
 * item, sorts them, notifies the view and calls onLoadFinished. The sort puts items with an
 * enabled receiver first, then orders by getSortKey of the label. countEnabled and setEnabled work
 * on the loaded items.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lenovo.optimizer.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.ClearableAdapter;
import unnamed.PinyinHelper;
import unnamed.QueryCallback;

public abstract class ReceiverListAdapter extends
ArrayAdapter<ReceiverItem> implements ClearableAdapter {
	private Context context;
	private ReceiverItemLoader loader;
	private String intents;
	static final Collator collator = Collator.getInstance(Locale.CHINA);
	public ReceiverListAdapter(Context context, String intents) {
		super(context, R.layout.receiver_list_item);
		this.context = context;
		this.intents = intents;
		loader = new ReceiverItemLoader(context, this.intents);
	}

	public final void loadItems() {
		// Cleared before loading because the callback only appends.
		clear();
		// A new task per call, since an AsyncTask runs once; the loader and its packageItems map
		// are reused across calls.
		loader.new ReceiverLoadTask(new QueryCallback() {
			@Override
			public void onResult(Object result) {
				for (ReceiverItem item : (List<ReceiverItem>) result) {
					add(item);
				}
				sort(new Comparator<ReceiverItem>() {
					public int compare(ReceiverItem object1,
							ReceiverItem object2) {
						if (object1.hasEnabled() && !object2.hasEnabled()) {
							return -1;
						} else if (!object1.hasEnabled() && object2.hasEnabled()) {
							return 1;
						}
						// Whitespace runs are collapsed and the ends trimmed, so "  Foo\t Bar "
						// and "Foo Bar" get the same key.
						String key1 = getSortKey(object1.getLabel().replaceAll("\\s+", " ").trim());
						String key2 = getSortKey(object2.getLabel().replaceAll("\\s+", " ").trim());
						return collator.compare(key1, key2);
					}
				});
				notifyDataSetChanged();
				onLoadFinished();
			}
		}).execute();
	}

	/**
	 * Concatenates the tokens in order, taking the pinyin form for type 2 tokens and the original
	 * text for every other token. An empty token list gives "".
	 */
	public static String getSortKey(String key) {
        ArrayList<PinyinHelper.PinyinToken> tokens = PinyinHelper.getInstance().getTokens(key);

        String[] keyArray;

        int size = tokens.size();
        keyArray = new String[size];
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < size; j++) {
            PinyinHelper.PinyinToken token = tokens.get(j);
            // Type 2 tokens are sorted by their pinyin form.
            if (2 == token.type) {
                keyArray[j] = token.pinyin;
            } else {
                keyArray[j] = token.original;
            }
        }
        for (int j = 0; j < keyArray.length; j++) {
        	sb.append(keyArray[j]);
        }
        return sb.toString();
    }

	/**
	 * Counts the items whose hasEnabled is true, returning 0 for an empty list.
	 */
	public final int countEnabled() {
		ReceiverItem item;
		boolean enabled;
		int result = 0;
		int count = getCount();
		if (count == 0) {
			return result;
		}
		for (int i = 0; i < count; i++) {
			item = getItem(i);
			enabled = item.hasEnabled();
			if (enabled) result++;
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(R.layout.receiver_list_item, parent, false);
		}
		ReceiverItem item = getItem(position);
		bindView(view, item);
		view.setTag(getItem(position));
		return view;
	}

	protected abstract void bindView(View view, ReceiverItem item);

	@Override
	public void onLoadFinished() {}

	/**
	 * Passes the adapter's context along so the item can apply the change.
	 */
	public final void setEnabled(ReceiverItem item, boolean enabled) {
		item.setEnabled(enabled, context);
	}
}

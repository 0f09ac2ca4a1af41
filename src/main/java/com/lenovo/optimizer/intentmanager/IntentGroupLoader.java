/*
 * Builds one IntentGroupItem per entry of the key_intents resource array for a package, pairing
 * each with the name and icon at the same index. The constructor reads all three arrays.
 * GroupLoadTask creates the items in doInBackground, since each item queries PackageManager, and
 * onPostExecute passes the list to its callback on the UI thread.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.QueryCallback;

public final class IntentGroupLoader {
    private Context context;
    private String pkgName;
    private String[] intents;
    private String[] intentNames;
    private Drawable[] icons;

    public IntentGroupLoader(Context context, String pkgName) {
        this.context = context;
        this.pkgName = pkgName;
        // The three arrays are matched by index. key_intents_name needs at least as many entries
        // as key_intents, and key_intents_icon may not have more entries than key_intents, because
        // icons is sized by key_intents.
        intents = context.getResources().getStringArray(R.array.key_intents);
        intentNames = context.getResources().getStringArray(R.array.key_intents_name);
        icons = new Drawable[intents.length];
        TypedArray array = context.getResources().obtainTypedArray(R.array.key_intents_icon);
        int N = array.length();
        for(int i = 0; i < N; i++) {
            icons[i] = array.getDrawable(i);
        }
    }

    final class GroupLoadTask extends AsyncTask<Object, Void, List<IntentGroupItem>> {
        private QueryCallback<List<IntentGroupItem>> callback;

        @Override
        protected final List<IntentGroupItem> doInBackground(Object[] params) {
            // If key_intents is empty, no list is created and the callback receives null rather
            // than an empty list.
            List<IntentGroupItem> items = null;
            int intentsLength = intents.length;

            for (int i = 0; i < intentsLength; i++) {
                IntentGroupItem item = new IntentGroupItem(context, pkgName, icons[i], intents[i], intentNames[i]);
                if (null == items) {
                    items = new ArrayList<IntentGroupItem>();
                }
                items.add(item);
            }
            return items;
        }

        @Override
        protected final void onPostExecute(List<IntentGroupItem> result) {
            // With no callback the result is dropped.
            if (null != callback) {
                callback.onResult(result);
            }
        }

        public GroupLoadTask(QueryCallback<List<IntentGroupItem>> callback) {
            this.callback = callback;
        }
    }
}

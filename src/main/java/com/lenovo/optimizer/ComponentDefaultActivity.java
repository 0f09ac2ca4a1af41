/*
 * Lists nine fixed intents plus an input-method row, each wrapped in a DefaultAppItem, in an
 * ArrayAdapter. load rebuilds the adapter on every resume and after every choice. Tapping a row
 * with candidates calls choose, which builds a dialog of the candidate apps and passes the tapped
 * one to setDefault. setDefault clears the old default's package preferences, then registers the
 * chosen activity through PackageManager.addPreferredActivity with a filter made from the item's
 * intent. The input-method row is recognized only by being last.
 */
package com.lenovo.optimizer;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;
import com.lenovo.optimizer.defaultapp.CustomListDialog;
import com.lenovo.optimizer.defaultapp.DefaultAppItem;
import com.lenovo.optimizer.defaultapp.SwitchInputMethodActivity;

import java.util.List;

/**
 * The default-apps screen: for each kind of action, the app that opens it by default, else how many
 * can. A tap lists the apps that can: the one picked becomes the default, and "Clear default",
 * first when there is one, clears it. The last row, the input method, opens
 * SwitchInputMethodActivity.
 */
public class ComponentDefaultActivity extends AbsActivity {

    private ArrayAdapter<DefaultAppItem> adapter;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.common_activity_list;
    }

    @Override
    protected final void initListeners() {
        setTitle(R.string.defaultmgr_title);
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<DefaultAppItem>(this, R.layout.defaultmgr_list_item) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses a recycled row when given one and inflates a new one otherwise.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.defaultmgr_list_item, parent, false);
                DefaultAppItem item = getItem(position);
                // The input-method row is always the last item, because load adds it after the
                // intents; it gets its own icon and no comment text.
                boolean input = position == getCount() - 1;
                ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(
                        input ? item.createInputMethodIcon(getContext()) : item.createIcon());
                ((TextView) view.findViewById(R.id.title)).setText(item.getCategory());
                ((TextView) view.findViewById(R.id.comment)).setText(input ? null : item.hasDefault()
                        ? item.getDefaultLabel() : getString(R.string.defaultmgr_no_default, item.getCount()));
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DefaultAppItem item = adapter.getItem(position);
                // The last row opens its intent, SwitchInputMethodActivity, directly; other rows
                // open the chooser only when at least one app can handle them.
                if (position == adapter.getCount() - 1)
                    startActivity(item.getIntent());
                else if (item.getCount() > 0)
                    choose(item);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows defaults that were changed elsewhere while the screen was away.
        load();
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }

    /** The items are made again, so that each shows the defaults as they are now. */
    private void load() {
        // This order must match R.array.defaultmgr_categories, which needs at least nine entries
        // because names[i] is read for each intent.
        Intent[] intents = { new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp3"), "audio/*"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp4"), "video/*"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.jpg"), "image/*") };
        String[] names = getResources().getStringArray(R.array.defaultmgr_categories);
        // The adapter is cleared first, so repeated loads do not stack rows.
        adapter.clear();
        for (int i = 0; i < intents.length; i++)
            adapter.add(new DefaultAppItem(this, names[i], intents[i]));
        adapter.add(new DefaultAppItem(this, getString(R.string.defaultmgr_input_method_title),
                new Intent(this, SwitchInputMethodActivity.class)));
    }

    private void choose(final DefaultAppItem item) {
        final List<ResolveInfo> apps = item.getResolveInfos();
        // The offset of the first app label; it is 1 when a "Clear default" row comes first.
        final int first = item.hasDefault() ? 1 : 0;
        // With a default and 3 apps, there are 4 labels: which 0 clears, and which 2 picks
        // apps.get(1).
        String[] labels = new String[apps.size() + first];
        // The clear row's icon stays null.
        Bitmap[] icons = new Bitmap[labels.length];
        if (first == 1)
            labels[0] = getString(R.string.defaultmgr_clear);
        for (int i = 0; i < apps.size(); i++) {
            labels[i + first] = item.iconLoader.loadLabel(apps.get(i));
            icons[i + first] = item.iconLoader.loadIcon(apps.get(i));
        }
        new CustomListDialog.Builder(this).setTitle(item.getCategory()).setItems(labels, icons,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A tap on the clear row passes null, so setDefault only clears.
                        setDefault(item, which < first ? null : apps.get(which - first));
                        load();
                    }
                }).create();
    }

    /**
     * Clears the current default, then makes the chosen activity the default among the apps that
     * can, for the item's intent. Another app's defaults are the system's: a system build of this
     * app holds SET_PREFERRED_APPLICATIONS for them.
     */
    private void setDefault(DefaultAppItem item, ResolveInfo chosen) {
        PackageManager pm = getPackageManager();
        // Clears every preferred activity of the current default's package, not only the one for
        // this intent.
        if (item.hasDefault())
            pm.clearPackagePreferredActivities(item.getPackageName());
        if (chosen == null)
            return;
        Intent intent = item.getIntent();
        // The filter copies the intent's action and categories and adds DEFAULT, the category that
        // implicit activity starts carry.
        IntentFilter filter = new IntentFilter(intent.getAction());
        if (intent.getCategories() != null)
            for (String category : intent.getCategories())
                filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (intent.getType() != null)
                filter.addDataType(intent.getType());
            else if (intent.getScheme() != null)
                filter.addDataScheme(intent.getScheme());
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        List<ResolveInfo> apps = item.getResolveInfos();
        // Every candidate for the intent forms the set the chosen activity is preferred among.
        ComponentName[] set = new ComponentName[apps.size()];
        for (int i = 0; i < set.length; i++)
            set[i] = new ComponentName(apps.get(i).activityInfo.packageName, apps.get(i).activityInfo.name);
        ActivityInfo activity = chosen.activityInfo;
        // chosen.match is the match quality from the resolve result that PackageManager records
        // with the preference.
        pm.addPreferredActivity(filter, chosen.match, set, new ComponentName(activity.packageName, activity.name));
    }
}

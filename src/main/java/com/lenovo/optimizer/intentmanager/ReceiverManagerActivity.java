/*
 * Shows two lists on one screen, intent groups from GroupAdapter and apps from AppAdapter, both
 * reloaded in onResume behind a progress indicator that the end of the group load hides. A tap on
 * a group opens ReceiverItemListActivity with that group's intents and title. A tap on an app
 * flips all its receivers at once through the "galdevio_package" service when isRooted holds;
 * otherwise it shows a dialog. After a flip the app row is redrawn and the groups are reloaded, so
 * both lists show the new state.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

import unnamed.RootChecker;

/**
 * The start-up receivers manager: the key intent groups, each with how many apps answer it (a tap
 * lists the group's apps), and the apps that answer them, each switched on or off as a whole,
 * which needs root. Both lists are read again each time the screen shows.
 */
public class ReceiverManagerActivity extends AbsActivity {

    /**
     * Made in onInitialize and used by onResume and the click listeners, so onInitialize must run
     * before either.
     */
    private GroupAdapter groupAdapter;
    private AppAdapter appAdapter;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.receiver_manager;
    }

    @Override
    protected final void initListeners() {
        setTitle(R.string.item_label_autorun);
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        groupAdapter = new GroupAdapter();
        ListView groups = (ListView) findViewById(R.id.list);
        groups.setAdapter(groupAdapter);
        groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is read as its ReceiverManagerItem, so this relies on the group
                // adapter setting that tag when it builds the row.
                ReceiverManagerItem item = (ReceiverManagerItem) view.getTag();
                Intent intent = new Intent(ReceiverManagerActivity.this, ReceiverItemListActivity.class);
                intent.putExtra("intents", item.getIntents());
                intent.putExtra("title", item.getTitle());
                startActivity(intent);
            }
        });
        appAdapter = new AppAdapter();
        ListView apps = (ListView) findViewById(R.id.app_list);
        apps.setAdapter(appAdapter);
        apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isRooted()) {
                    ReceiverAppInfo app = (ReceiverAppInfo) view.getTag();
                    // The new state is the opposite of what hasEnabled reports, so each tap
                    // toggles the whole app.
                    app.setEnabled(!app.hasEnabled(), (RootChecker) getSystemService("galdevio_package"));
                    appAdapter.notifyDataSetChanged();
                    // Reloading makes the group rows read again after the change; it does not turn
                    // on the progress indicator, which only onResume does.
                    groupAdapter.loadItems();
                } else {
                    new FactoryDialog.Builder(ReceiverManagerActivity.this).setTitle(R.string.item_label_autorun)
                            .setMessageResource(R.string.autorun_dialog_msg_root_tip)
                            .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown before both loads; only GroupAdapter.onLoadFinished turns it off, so the app
        // list's load has no effect on it.
        setProgressShown(true);
        groupAdapter.loadItems();
        // Emptied before loading so that rows from an earlier showing are not kept alongside the
        // new ones.
        appAdapter.clear();
        appAdapter.loadApps();
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }

    private final class GroupAdapter extends ReceiverManagerListAdapter {

        GroupAdapter() {
            super(ReceiverManagerActivity.this);
        }

        @Override
        public final void onLoadFinished() {
            // Ends the indicator that onResume showed; it also runs after a reload triggered by an
            // app tap.
            setProgressShown(false);
        }

        @Override
        protected final void bindView(View view, ReceiverManagerItem item) {
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
            ((TextView) view.findViewById(R.id.summary)).setText(item.getSummary());
        }
    }

    private final class AppAdapter extends ReceiverAppListAdapter {

        AppAdapter() {
            super(ReceiverManagerActivity.this);
        }

        @Override
        protected final void bindView(View view, ReceiverAppInfo item) {
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
            ((TextView) view.findViewById(R.id.label)).setText(item.getLabel());
            ((TextView) view.findViewById(R.id.comment)).setText(item.getEnabledIntents());
            // The selected state draws the switch as on, matching hasEnabled.
            view.findViewById(R.id.switcher).setSelected(item.hasEnabled());
        }
    }
}

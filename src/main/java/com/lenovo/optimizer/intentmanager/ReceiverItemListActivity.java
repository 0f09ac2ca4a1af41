/*
 * Lists the receivers that answer the set of intents passed in the "intents" extra, under the
 * title from the "title" extra, and lets rooted users switch each row. initListeners reads both
 * extras before onInitialize builds ItemListAdapter from them. After loading and after each
 * toggle, updateSummary rewrites the highlighted count line and messages handler. A second later
 * the handler runs showAnimationTask, which reveals the title-bar tip when the device is not
 * rooted.
 */
package com.lenovo.optimizer.intentmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

import unnamed.HighlightText;

public class ReceiverItemListActivity extends AbsActivity {
    private String intents;
    private String title;
    private ReceiverListAdapter adapter;
    /**
     * Assigned in getContentLayoutId and used by showAutorunTip to build its dialog.
     */
    private Context context;

    /**
     * Looked up in onInitialize and used only by showAnimationTask.
     */
    FrameLayout contentFrame;
    LinearLayout titleBarTip;

    @Override
    protected final int getContentLayoutId() {
        context = this;
        return R.layout.receiver_list;
    }

    @Override
    protected final void initListeners() {
        intents = getIntent().getStringExtra("intents");
        title = getIntent().getStringExtra("title");
        setTitle(title);
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        contentFrame = (FrameLayout) findViewById(R.id.created);
        titleBarTip = (LinearLayout) findViewById(R.id.title_bar_tip_layout);
        adapter = new ItemListAdapter(getContext(), intents);
        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(isRooted()) {
                    // The row's plain tag is expected to hold its ReceiverItem; bindView keeps its
                    // holder under a keyed tag instead.
                    ReceiverItem item = (ReceiverItem) view.getTag();
                    boolean enabled = item.hasEnabled();
                    // A row with any enabled receiver is switched fully off, and one with none
                    // enabled is switched fully on; the summary then shows the adapter's new
                    // enabled count.
                    adapter.setEnabled(item, !enabled);
                    adapter.notifyDataSetChanged();
                    updateSummary(adapter.countEnabled());
                } else {
                    showAutorunTip();
                }
            }
        });
        adapter.loadItems();
        setProgressShown(true);
    }

    public final void showAutorunTip() {

        FactoryDialog dialog = new FactoryDialog.Builder(context)
                .setTitle(R.string.item_label_autorun)
                .setMessageResource(R.string.autorun_dialog_msg_root_tip)
                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }

    /**
     * Inserts the count and the title into receiver_item_title and colours it with
     * R.color.highlight. Every call also sends message 0, so each toggle schedules another run of
     * showAnimationTask.
     */
    public final void updateSummary(int enabledCount) {
        TextView description = (TextView) findViewById(R.id.summary);
        String summary = getString(R.string.receiver_item_title, enabledCount, title);
        HighlightText highlighted = new HighlightText(summary, getResources().getColor(
                R.color.highlight));
        description.setText(highlighted.getText());
        handler.sendEmptyMessage(0);
    }

    /**
     * Message 0 schedules showAnimationTask 1000 ms later; other messages are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                handler.postDelayed(showAnimationTask, 1000);
                break;
            default:
                break;
            }
        }
    };

    Runnable showAnimationTask = new Runnable() {

        @Override
        public void run() {
            // On rooted devices nothing is shown. Otherwise the tip becomes visible, and the frame
            // animation is posted to the tip view so it starts only after the visibility change.
            if (!ReceiverItemListActivity.this.isRooted()) {
                titleBarTip.setVisibility(View.VISIBLE);
                titleBarTip.post(new Runnable() {

                    @Override
                    public void run() {
                        TranslateAnimation animation = new TranslateAnimation(
                                0, 0, 0, 0);
                        animation.setDuration(3000);
                        animation.setFillAfter(true);
                        contentFrame.startAnimation(animation);
                    }
                });
            }
        }
    };

    /**
     * Caches a row's icon, label and switch views; the switch shows the enabled state through its
     * selected flag.
     */
    private final class ItemViewHolder {
        private ImageView icon = null;
        private TextView label;
        private ImageView switcher;

        public ItemViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            label = (TextView) convertView.findViewById(R.id.label);
            switcher = (ImageView) convertView.findViewById(R.id.switcher);
        }

        public final void setIcon(Drawable icon) {
            this.icon.setImageDrawable(icon);
        }

        public final void setLabel(String title) {
            label.setText(title);
        }

        public final void setSwitch(boolean enabled) {
            switcher.setSelected(enabled);
        }
    }

    protected final class ItemListAdapter extends ReceiverListAdapter {

        public ItemListAdapter(Context context, String intents) {
            super(context, intents);
        }

        /**
         * Refreshes the rows, shows the starting enabled count and hides the spinner that
         * onInitialize showed.
         */
        @Override
        public final void onLoadFinished() {
            notifyDataSetChanged();
            updateSummary(countEnabled());
            setProgressShown(false);
        }

        @Override
        protected final void bindView(View convertView, ReceiverItem item) {
            // The holder is stored under the key convertView.getId(), so the row's root view needs
            // an id declared in the app's resources, or the keyed setTag throws.
            convertView.setTag(convertView.getId(), new ItemViewHolder(
                    convertView));
            ItemViewHolder holder = (ItemViewHolder) convertView
                    .getTag(convertView.getId());
            holder.setIcon(item.getIcon());
            holder.setLabel(item.getLabel());
            holder.setSwitch(item.hasEnabled());
        }
    }
}

/*
 * Shows the listed services as a list with a switch on each row and a title that counts the
 * enabled ones. onInitialize creates the adapter and shows progress. Every onResume reloads the
 * list, and the adapter's onLoaded hides progress and refreshes the title. A row's switch toggles
 * its package through ServiceItem, except for suggest type 3, which opens an explanation dialog
 * instead. After a toggle the list is redrawn and the title is recounted.
 */
package com.lenovo.optimizer.servicemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

import unnamed.HighlightText;

public class ServiceManagerActivity extends AbsActivity {
    protected BaseServiceAdapter adapter;

    private void updateTitle() {
        final TextView titleView = (TextView) findViewById(R.id.list_title);
        // countEnabled asks the package manager about each row, so with 4 of 10 rows enabled the
        // format argument is 4. The formatted text is then built with the highlight color.
        final String title = getString(R.string.system_service_manager_title, adapter.countEnabled());
        titleView.setText(new HighlightText(title, getResources().getColor(R.color.highlight)).build());
    }

    /**
     * Looks up a row's child views and wires the switch to the item it was built for. A new holder
     * is made on every bind, so the listener always targets the item currently shown in that row.
     */
    private final class ItemViewHolder
    {
        private ImageView icon = null;
        // 显示App
        private TextView title = null;
        private TextView comment = null;
        private TextView rightText = null;
        private View switcher = null;

        public ItemViewHolder(final View v, final ServiceItem item)
        {
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            comment = (TextView) v.findViewById(R.id.comment);
            rightText = (TextView) v.findViewById(R.id.right);
            switcher = v.findViewById(R.id.switcher);
            switcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // status 3: the service must not be disabled
                    if (item.getStatus() == 3)
                    {
                        showDontDisableDialog();
                    } else
                    {
                        // The state is read fresh before toggling, so the switch acts on the
                        // package's actual state rather than on how the switch was drawn.
                        final boolean enabled = item.isEnabled();
                        if (enabled)
                        {
                            item.disable();
                        } else
                        {
                            item.enable();
                        }
                        // Redrawing rebinds the visible rows, which reads isEnabled again and
                        // updates each switch. The row order is kept until the next load sorts it
                        // again.
                        adapter.notifyDataSetChanged();
                        updateTitle();
                    }
                }
            });
        }

        public void setIcon(Drawable d)
        {
            icon.setImageDrawable(d);
        }

        public void setTitle(String title)
        {
            this.title.setText(title);
        }

        public void setComment(String comment)
        {
            this.comment.setText(comment);
        }

        public void setRightText(CharSequence rightText)
        {
            this.rightText.setText(rightText);
        }

        public void setSwitchSelected(boolean selected)
        {
            switcher.setSelected(selected);
        }
    }

    protected final class ServiceListAdapter extends BaseServiceAdapter
    {

        public ServiceListAdapter(Context context)
        {
            super(context);
        }

        @Override
        protected final void bindView(View v, final ServiceItem item)
        {
            // The holder is stored as a tag keyed by the view's id, separate from the plain tag
            // that getView later sets to the item.
            v.setTag(v.getId(), new ItemViewHolder(v, item));
            ItemViewHolder holder = (ItemViewHolder) v.getTag(v.getId());
            /* 设置图标 */
            holder.setIcon(item.getIcon());
            /* 设置标签 */
            holder.setTitle(item.getLabel());
            /* 设置注释 */
            holder.setComment(item.getDescription());
            /* 设置右侧文字 */
            holder.setRightText(item.getSuggestion());
            // The switch's selected state shows whether the package is enabled right now.
            holder.setSwitchSelected(item.isEnabled());
        }

        @Override
        public final void onLoaded()
        {
            super.onLoaded();
            // Progress is hidden only after the loaded items are in the adapter.
            setProgressShown(false);
            updateTitle();
        }

    }

    @Override
    protected final void onInitialize(Bundle savedState)
    {
        adapter = new ServiceListAdapter(getAndroidContext());
        final ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter);
        setProgressShown(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clearing empties the list while the background load runs.
        adapter.clear();
        adapter.load();
    }

    @Override
    protected final void initListeners()
    {
        setTitle(R.string.system_service_manager);
    }

    @Override
    protected final int getContentLayoutId()
    {
        return R.layout.common_activity_list;
    }

    public final void showDontDisableDialog()
    {
        new FactoryDialog.Builder(this)
                .setTitle(R.string.servicemanager_dlg_title)
                .setMessageResource(R.string.servicemanager_dont_disable_comment)
                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected final Intent getBackIntent()
    {
        return null;
    }
}

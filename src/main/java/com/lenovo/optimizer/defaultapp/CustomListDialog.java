/*
 * Builds and shows a titled dialog whose body is one of three kinds: a menu list of text and
 * bitmap rows, a single-choice list from a string array resource, or a custom view. The Builder
 * collects the title and rows. create inflates the layout, fills the title area, picks the body
 * from mode and the other fields, then shows the dialog. Row clicks are passed to the registered
 * DialogInterface listener with the dialog and the clicked position. ItemAdapter draws the menu
 * rows from the Builder's list.
 */
package com.lenovo.optimizer.defaultapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.util.ArrayList;

/**
 * 定制的list显示dialog
 */
public final class CustomListDialog extends Dialog {

    /**
     * Applies the dialog style resource to every instance.
     */
    public CustomListDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * Builder
     */
    public static final class Builder {
        /**
         * 类型
         */
        private int mode;

        /**
         * 上下文
         */
        private Context context;

        /**
         * View
         */
        private View customView;

        /**
         * 图标
         */
        private int iconResId;

        /**
         * 标题
         */
        private String title;

        /**
         * see dialog
         */
        private CustomListDialog dialog;

        /**
         * 多选值
         */
        private int multiChoiceCheckedId = -1;
        

        /**
         * 单选框值
         */
        private int singleChoiceCheckedId = -1;

        /**
         * While this stays -1, create skips the single-choice branch.
         */
        private int itemsArrayResId = -1;

        /**
         * 列表项点击监听
         */
        DialogInterface.OnClickListener itemClickListener;

        /**
         * 列表
         */
        private ArrayList<ListItem> listItems = new ArrayList<ListItem>();

        /**
         * title view
         */
        private TextView titleView;

        /**
         * Receives the dialog and the clicked position from the single-choice list; when it is
         * null, those clicks do nothing.
         */
        DialogInterface.OnClickListener singleChoiceListener;

        /**
         * Keeps the context so that create can inflate the layout and build the dialog.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public final Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * mode 2 selects the menu list. Titles and bitmaps pair by index, so icons must be at
         * least as long as titles. Calling setItems again appends to the existing rows.
         */
        public final Builder setItems(String[] titles, Bitmap[] icons,
                DialogInterface.OnClickListener listener) {
            // Sets the mode even when titles is empty, in which case create shows an empty menu
            // list.
            mode = 2;
            ListItem item;
            int count = titles.length;
            for (int i = 0; i < count; i++) {
                item = new ListItem(titles[i], icons[i]);
                this.listItems.add(item);
            }
            // A null listener is replaced with one that ignores clicks, so the click handler in
            // create always has a listener to call.
            if (listener == null) {
                itemClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                    }
                };
            } else
                itemClickListener = listener;
            return this;
        }

        /**
         * 创建
         * 
         * @return
         */
        public final CustomListDialog create() {
            // Builds, shows and returns the dialog, so callers must not call show again. mode
            // starts at 0, but the single-choice branch runs only once itemsArrayResId names a
            // string array; without setItems or that array, the dialog shows just its title.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so the click listeners below can pass it to the Builder's listeners.
            final CustomListDialog dialog = new CustomListDialog(context);
            View view = inflater.inflate(R.layout.cust_list_dlg, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView img = ((ImageView) view.findViewById(R.id.dialog_factory_title_icon));

            // An icon id of 0, the field default, hides the icon view completely instead of
            // leaving blank space.
            if (iconResId != 0) {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(iconResId);
            } else {
                img.setVisibility(View.GONE);
            }
            titleView = (TextView) view.findViewById(R.id.dialog_factory_title);
            // If no title was set, null is passed, and TextView shows that as empty text.
            titleView.setText(title);
            // Branch order matters: a Builder that called setItems has mode 2 and never reaches
            // the single-choice branch, and the custom view is used only when neither list
            // applies.
            if (mode == 0 && itemsArrayResId != -1) // 单项选择

            {
                // Rows come from the string array resource, and each is drawn with the platform
                // single-choice row layout.
                ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<CharSequence>(context,
                        android.R.layout.simple_list_item_single_choice, context.getResources()
                                .getStringArray(itemsArrayResId));

                ListView v = new ListView(context);
                Log.i("weimin", "singleChoiceCheckedId=" + singleChoiceCheckedId);

                v.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                v.setAdapter(listAdapter);
                v.setItemsCanFocus(false);

                v.setItemChecked(singleChoiceCheckedId, true);

                v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Clicks go to the listener with the list position, so position 0 is the
                        // first string in the array.
                        if (singleChoiceListener != null)
                        {
                            singleChoiceListener.onClick(dialog, position);
                            Log.i("weimin", "singleChoiceItemsCheckListener onItemClick="
                                    + position);
                        }

                    }
                });

            } else if (mode == 2) // 菜单列表
            {

                // The menu uses the list view that is already in the inflated layout, so its rows
                // appear inside the dialog body.
                ListView v = (ListView) view.findViewById(R.id.list);
                // The adapter holds the listItems reference itself, so it shows exactly the rows
                // built by setItems.
                v.setAdapter(new ItemAdapter(context, listItems));
                v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (itemClickListener != null) {
                            // The clicked row index matches the index into the combined titles
                            // from every setItems call, in the order they were added.
                            itemClickListener.onClick(dialog, position);
                            Log.i("weimin", "noChoiceListonClickListener onItemClick=" + position);
                        }

                    }
                });
            }
            else if (customView != null) {
                ((LinearLayout) view.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout) view.findViewById(R.id.content)).addView(customView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(view);
            // Keeps the built dialog in the Builder; each call to create replaces it with a new
            // one.
            this.dialog = dialog;
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }

        /**
         * ListItem for listView
         */
        final class ListItem {
            public Bitmap icon;
            public String text;

            ListItem(String txt, Bitmap img) {
                icon = img;
                text = txt;
            }
        }

        /**
         * Adapter over the ListItem list it is given; a null list is replaced by an empty one,
         * which gives a count of 0.
         */
        public final class ItemAdapter extends BaseAdapter {
            private ArrayList<ListItem> items = null;
            private LayoutInflater inflater;

            @Override
            public final Object getItem(int position) {
                return getListItem(position);
            }

            public ItemAdapter(Context context, ArrayList<ListItem> contentList) {
                this.inflater = LayoutInflater.from(context);
                if (contentList != null) {
                    this.items = contentList;
                } else {
                    this.items = new ArrayList<ListItem>();
                }
            }

            @Override
            public final int getCount() {
                return this.items.size();
            }

            private ListItem getListItem(int position) {
                return items.get(position);
            }

            @Override
            public final long getItemId(int position) {
                // Row ids are the positions themselves.
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {

                View v;
                // Reuses the recycled row view when the list offers one and inflates a new row
                // only when it does not. Every row, reused or new, has its text and icon set
                // below, so no old data stays visible.
                if (convertView == null) {
                    v = inflater.inflate(R.layout.dialog_list_item, null);
                } else {
                    v = convertView;
                }

                ListItem item = getListItem(position);
                TextView txt_category = ((TextView) v.findViewById(R.id.cust_list_item_text));
                txt_category.setText(item.text);
                ImageView img_app_icon = ((ImageView) v.findViewById(R.id.cust_list_item_icon));
                // A null bitmap clears the icon view.
                img_app_icon.setImageBitmap(item.icon);
                return v;
            }
        }

     

    }

}

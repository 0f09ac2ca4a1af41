/*
 * Shows a sorted list of AppItem rows, each with icon, label, version, size, an optional
 * system-app flag and a selection checkbox whose state is written back to the AppItem. compare
 * orders items by a pinyin token made from each label on first use and cached on the item, and
 * every add goes through addItem, so the list is re-sorted each time. The base adapter calls
 * initItemView once per row view to build a ViewHolder, then bindItemView on every display to
 * refill that holder for the current item. Checkboxes are shown only when RootChecker reports a
 * rooted device.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class AppListAdapter extends TaggedArrayAdapter implements Comparator {

    private AppSettings manager;

    private boolean checkBoxVisible = false;
    private Context context;

    public AppListAdapter(Context context, List<AppItem> objects) {
        super(context, R.layout.appmgr_list_item_app_frozen, R.id.app_name, objects);

        manager = AppSettings.getInstance(context);
        this.context = context;
        // Decided once at construction, so every ViewHolder created later uses the same value.
        checkBoxVisible = new RootChecker(getContext()).isRooted();
        sort(this);
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        AppItem app1 = (AppItem) obj1;
        AppItem app2 = (AppItem) obj2;

        // Each token is computed at most once per item and stored on it, so repeated sorts reuse
        // it; the tokens are then ordered by a Collator for Locale.CHINA rather than by raw
        // character codes.
        String str1 = app1.getToken();
        if (str1 == null) {
            PinyinHelper.init();
            str1 = PinyinHelper.toPinyin(app1.getLabel());
            app1.setToken(str1);
        }

        String str2 = app2.getToken();
        if (str2 == null) {
            PinyinHelper.init();
            str2 = PinyinHelper.toPinyin(app2.getLabel());
            app2.setToken(str2);
        }

        return Collator.getInstance(Locale.CHINA).compare(str1, str2);
    }

    @Override
    protected final void initItemView(View convertView, AppItem app) {
        // The holder is stored with the row view's own id as the tag key, and bindItemView reads
        // it back with the same key.
        convertView.setTag(convertView.getId(), new ViewHolder(convertView, app));
    }

    @Override
    protected final void bindItemView(View convertView, AppItem app) {
        ViewHolder holder = (ViewHolder) convertView.getTag(convertView.getId());
        holder.bind(app);
    }

    public final void addItem(AppItem item) {
        // Calls super.add rather than add, because add is overridden to call this method and would
        // otherwise recurse.
        super.add(item);
        sort(this);
    }

    private final class ViewHolder {

        private ImageView iconView = null;
        private TextView nameView = null;
        private TextView versionView = null;
        private TextView sizeView = null;
        private TextView flagView = null;
        private CheckBox checkBox = null;

        private ImageView iconBadge = null;
        private LinearLayout rowContainer = null;

        public ViewHolder(View convertView, AppItem app) {

            iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            nameView = (TextView) convertView.findViewById(R.id.app_name);
            versionView = (TextView) convertView.findViewById(R.id.app_version);

            flagView = (TextView) convertView.findViewById(R.id.app_flag);
            sizeView = (TextView) convertView.findViewById(R.id.app_size);

            checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_app_selected);

            // INVISIBLE rather than GONE keeps the checkbox's space, so rows are laid out the same
            // on rooted and unrooted devices.
            if (!checkBoxVisible) {
                checkBox.setVisibility(View.INVISIBLE);
            }
            // The listener reads the item from the checkbox tag, not from app, because bind
            // replaces the tag whenever this row view is reused for another item.
            checkBox.setTag(app);
            checkBox.setClickable(true);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppItem curApp = (AppItem) buttonView.getTag();
                    // bind calls setChecked with the item's own value, which fires this listener;
                    // the comparison turns that call into a no-op.
                    if (curApp.isChecked() != isChecked) {
                        curApp.setChecked(isChecked);
                    }
                }
            });

        }

        protected final void bind(AppItem app) {

            iconView.setImageDrawable(app.getIcon(context));

            nameView.setText(app.getLabel());
            versionView.setText(app.getVersionName());
            sizeView.setText(app.getSizeText(getContext()));
            checkBox.setTag(app);
            checkBox.setChecked(app.isChecked());
            flagView.setVisibility(View.GONE);
            if (app.isSystem()) {
                flagView.setVisibility(View.VISIBLE);
                flagView.setText(getContext().getString(R.string.appmgr_system_app_tag)); // system
                                                                                          // app
                flagView.setTextColor(getContext().getResources().getColor(R.color.highlight));
            } else {
                flagView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * notifyDataSetChanged makes the visible rows rebind, so their checkboxes show the new state.
     */
    public final void toggleItemSelection(int position) {
        AppItem item = getItem(position);
        item.setChecked(!item.isChecked());
        notifyDataSetChanged();

    }

    public final int countSelected() {
        int count = 0;
        int itemCount = getCount();
        for (int i = 0; i < itemCount; i++) {
            if (getItem(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final void add(AppItem item) {
        addItem(item);
    }

}

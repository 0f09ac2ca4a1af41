/*
 * Shows a list of per-app cache entries with a bottom bar (a count on the left, a size on the
 * right) and a clear button. init inflates the layout and shows progress. setLoading runs when the
 * panel is selected: the first time, it wires the bottom-bar switcher, then builds a CacheAdapter,
 * starts loadCaches and hooks up the clear button and the list. The inner adapter calls back into
 * the page through onCacheChanged and onScanReset, which refresh the list and the bottom bar via
 * updateUI. oneKeyMode is shared between the page and the adapter and decides which texts updateUI
 * shows. onReady rescans a pending package, so it needs setLoading to have created the adapter
 * first.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;

import galdevio.app.GaldevioActivity;

public final class CachePage extends ActivityPanel implements
        ViewSwitcher.ViewFactory {

    /**
     * Replaced by a new instance each time setLoading rebuilds; it is null until then, so onReady,
     * updateUI and the click handlers all rely on setLoading having run.
     */
    CacheAdapter adapter;
    TextView bottomLeftText;
    TextSwitcher bottomRightSwitcher;
    Button clearButton;
    /**
     * Picks the wording used by updateUI; in setLoading a true value also forces a rebuild even
     * when the bottom bar is already wired.
     */
    boolean oneKeyMode;

    private AppDataHelper appDataHelper;

    public CachePage(GaldevioActivity activity) {
        super(activity);

        appDataHelper = AppDataHelper.getInstance(activity);
    }

    /**
     * The same activity-service flag also chooses the layout in init, how countSelected counts and
     * how computeTotalSize sums.
     */
    public final boolean isOneKeyEnabled() {
        return getActivityService().isEnabled();
    }

    @Override
    public final void init() {

        // The root variant of the layout is used when the activity service is enabled at init
        // time.
        if (isOneKeyEnabled()) {
            inflateContent(R.layout.sysclear_cache_root);
        } else {
            inflateContent(R.layout.sysclear_cache);
        }

        // Progress stays visible until the adapter's onScanReset hides it.
        showProgress(true);

        oneKeyMode = false;
    }

    @Override
    public final void onReady() {
        // A per-row delete button records its package as pending before clearing it, so that
        // package alone is rescanned here when the panel becomes ready.
        if (adapter.getPendingPackage() != null) {
            adapter.scanPackage(adapter.getPendingPackage());
        }
    }

    @Override
    public final void setLoading(boolean isSelected) {
        // Returns at once when the panel is deselected, or when the bottom bar is already wired
        // and oneKeyMode is false. In that case reselecting the tab keeps the current adapter and
        // does not reload caches. For example, on the first selection the switcher is null, so the
        // method continues; on a later selection with children present it returns.
        if (!isSelected
                || (bottomRightSwitcher != null
                        && bottomRightSwitcher.getChildCount() > 0
                        && !oneKeyMode)) {
            return;
        }

        oneKeyMode = false;

        // The switcher only has children after setFactory has made them through makeView, so a
        // child count of zero means it has not been wired yet.
        if (bottomRightSwitcher == null
                || bottomRightSwitcher.getChildCount() == 0) {
            bottomLeftText = (TextView) findContentView(R.id.bottom_bar_text_left);
            bottomRightSwitcher = (TextSwitcher) findContentView(R.id.bottom_bar_text_right);
            bottomRightSwitcher.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(getAndroidContext(),
                    R.anim.slide_in_up);
            Animation out = AnimationUtils.loadAnimation(getAndroidContext(),
                    R.anim.slide_out_down);
            bottomRightSwitcher.setInAnimation(in);
            bottomRightSwitcher.setOutAnimation(out);
        }

        // Rooted devices get the system list-item layout; others get the plain cache layout.
        if (isRooted()) {
            adapter = new CacheAdapter(getAndroidContext(), R.layout.sysclear_system_list_item);
        } else {
            adapter = new CacheAdapter(getAndroidContext(), R.layout.sysclear_cache_list_item);
        }

        // Loading fills the new adapter; the adapter callbacks below then refresh the list and the
        // bottom bar.
        adapter.loadCaches();

        clearButton = (Button) findContentView(R.id.sysclear_btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing when no item counts as selected. A rooted device clears only the
                // selected entries; otherwise clearAll is called with the context. The list and
                // the bottom bar are refreshed afterwards.
                if (adapter.countSelected(isOneKeyEnabled()) > 0) {
                    if (isRooted()) {
                        adapter.clearSelected();
                    } else {
                        adapter.clearAll(getAndroidContext());
                    }
                    oneKeyMode = false;
                    adapter.notifyDataSetChanged();
                    updateUI();

                    // The toast joins the formatted selected-count string with the adapter's
                    // total-size text, both read after the clear.
                    final String tips = getActivityResources().getString(R.string.sysclear_opti_cache_tip, adapter.getSelectedCount())
                            + adapter.getTotalSizeText();
                    new CustomToast(getAndroidContext(), tips, Toast.LENGTH_SHORT).show();
                }
            }
        });

        ListView listView = (ListView) findContentView(R.id.list);
        listView.setAdapter(adapter);

        // In this mode a row tap toggles the item. The button label starts from getCount, the
        // number of all items, while updateUI later shows the selected count. The select-all
        // checkbox is hidden.
        if (isOneKeyEnabled()) {
            listView = (ListView) findContentView(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    final CacheInfoItem item = adapter
                            .getItem(position);
                    item.toggle();

                    adapter.notifyDataSetChanged();
                    updateUI();
                }
            });
            clearButton.setText(getActivityResources().getString(R.string.sysclear_clear_one_key_process,
                    adapter.getCount()));
            ((CheckBox) findContentView(R.id.checkbox_select_all)).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the bottom bar. The left text shows either the selected count, highlighted through
     * colorRange(2, length - 1), or the total count, passed whole to HighlightText with the
     * colour. For example, a 12-character tip sends colorRange the values 2 and 11. The right
     * switcher shows the adapter's total-size text or a freshly computed total.
     */
    private void updateUI() {
        CharSequence text;
        if (oneKeyMode) {
            final String tips = getActivityResources().getString(R.string.sysclear_opti_cache_tip,
                    adapter.getSelectedCount());
            final HighlightText hint = new HighlightText(tips);
            hint.colorRange(getActivityResources().getColor(
                    R.color.highlight), 2, tips.length() - 1);
            text = hint.build();
        } else {
            final String tips = getActivityResources().getString(R.string.sysclear_cache_tips,
                    adapter.getTotalCount());
            text = new HighlightText(tips, getActivityResources().getColor(R.color.highlight)).build();
        }
        bottomLeftText.setText(text);

        bottomRightSwitcher
                .setText(oneKeyMode ? adapter.getTotalSizeText() : adapter
                        .computeTotalSize(getActivityService()
                                .isEnabled()
                        ));

        // With the service enabled, the button label tracks the selected count. The select-all
        // listener is removed before the box is hidden, so hiding it cannot trigger selection
        // changes.
        if (getActivityService().isEnabled()) {
            int selectedCount = adapter.countSelected(true);
            clearButton = (Button) findContentView(R.id.sysclear_btn_clear);
            clearButton.setText(getActivityResources().getString(R.string.sysclear_clear_one_key_process,
                    selectedCount));
            CheckBox checkBox = (CheckBox) findContentView(R.id.checkbox_select_all);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * TextSwitcher calls this to create its children; each one is right-aligned and uses the
     * highlight colour.
     */
    @Override
    public final View makeView() {
        final TextView btmView = new TextView(getAndroidContext());
        btmView.setGravity(Gravity.RIGHT);
        btmView.setTextColor(getActivityResources().getColor(
                R.color.highlight));
        return btmView;
    }

    /**
     * Inner (non-static) class, so its callbacks reach the page's appDataHelper, oneKeyMode and
     * updateUI directly.
     */
    final class CacheAdapter extends CacheCleanAdapter {

        public CacheAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        protected final void bindItemView(View v, CacheInfoItem item) {
            // Two row styles. When isSystemSupported is true, each row gets a checkbox bound to
            // the item; otherwise it gets a delete button that clears that one package.
            if (isSystemSupported()) {
                ((ImageView) v.findViewById(R.id.img_sysclear_system_type))
                        .setImageBitmap(appDataHelper.getIcon(item.getPackageName()));
                ((TextView) v.findViewById(R.id.txt_sysclear_system_name))
                        .setText(appDataHelper.getLabel(item.getPackageName()));

                ((TextView) v
                        .findViewById(R.id.txt_sysclear_system_content))
                        .setText(item.getInfo().getFormattedSize());

                CheckBox cb = (CheckBox) v.findViewById(R.id.ckb_sysclear_system_checked);
                cb.setVisibility(View.VISIBLE);
                // Detaching the listener before setChecked keeps a recycled row from firing the
                // previous item's listener when it is rebound. The tag then points the new
                // listener at the current item.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(item.isChecked());
                cb.setTag(item);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        CacheInfoItem info = (CacheInfoItem) buttonView.getTag();
                        // Acts only on a real change, so a setChecked that matches the item's
                        // state triggers no refresh.
                        if (info.isChecked() != isChecked) {
                            info.setChecked(isChecked);
                            CacheAdapter.this.notifyDataSetChanged();
                            updateUI();
                        }
                    }
                });
            } else {
                ImageView iv = (ImageView) v.findViewById(R.id.img_sysclear_system_type);
                iv.setImageBitmap(appDataHelper.getIcon(item.getPackageName()));

                TextView title = (TextView) v
                        .findViewById(R.id.txt_sysclear_system_name);
                title.setText(appDataHelper.getLabel(item.getPackageName()));

                TextView content = (TextView) v
                        .findViewById(R.id.txt_sysclear_system_content);
                Button btn = (Button) v
                        .findViewById(R.id.btn_delete);
                btn.setText(R.string.sysclear_cache_listview_delete_button);
                btn.setTag(item);

                content.setText(item.getInfo().getFormattedSize());
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final CacheInfoItem item = (CacheInfoItem) v.getTag();
                        // Records the package as pending before clearing it, so onReady can rescan
                        // it later.
                        setPendingPackage(item.getPackageName());
                        clearPackage(getContext(), item.getPackageName());
                    }
                });
            }
        }

        @Override
        public final void onCacheChanged() {
            oneKeyMode = false;
            // Uses the page's adapter field, which is this instance once setLoading has stored it.
            adapter.notifyDataSetChanged();
            updateUI();
        }

        @Override
        public final void onScanReset() {
            // The base reset runs first, then progress is hidden and the list and the bottom bar
            // are redrawn from the reset state.
            super.onScanReset();
            showProgress(false);
            oneKeyMode = false;
            notifyDataSetChanged();
            updateUI();
        }
    }
}

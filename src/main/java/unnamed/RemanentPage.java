/*
 * Scans for leftover files with a FileCleanAdapter, lists what it finds, lets the user check
 * entries and deletes the checked ones. setLoading runs on selection: the first time, or when
 * selectionMode is set, it wires the bottom-bar switcher, creates a RemanentAdapter, starts the
 * scan and hooks up the list taps and the clear button. While the scan runs, onRemanentFileFound
 * shows each path found. onScanReset and clearItems hide progress and refresh the summary and the
 * button label through updateSummaryText(null) and updateClearButton. selectionMode is shared with
 * the adapter and chooses which summary and size updateSummaryText shows.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;

import java.io.File;

import galdevio.app.GaldevioActivity;

public final class RemanentPage extends ActivityPanel implements
        ViewSwitcher.ViewFactory {

    /**
     * Replaced on each rebuild in setLoading and null before the first one; the listeners and the
     * update methods assume it is set.
     */
    RemanentAdapter trashAdapter;
    TextView summaryText;
    TextSwitcher bottomSwitcher;
    /**
     * When true, the next selection rebuilds the adapter and rescans, and the summary shows
     * cleaned counts and sizes instead of totals.
     */
    boolean selectionMode;

    public RemanentPage(GaldevioActivity activity) {
        super(activity);
    }

    /**
     * Sets every listed item to the same checked state, then refreshes the list, the button label
     * and the summary once, not per item.
     */
    private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final int cnt = trashAdapter.getCount();
            for (int pos = 0; pos < cnt; pos++) {
                trashAdapter.getItem(pos).setChecked(isChecked);
            }
            trashAdapter.notifyDataSetChanged();
            updateClearButton();
            updateSummaryText(null);
        }
    };

    @Override
    public final void setLoading(boolean isSelected) {
        if (isSelected) {
            // Rebuilds only when the bottom bar is not yet wired or selectionMode is set.
            // Otherwise reselecting keeps the existing scan and its results.
            if (bottomSwitcher == null || bottomSwitcher.getChildCount() == 0
                    || selectionMode) {
                selectionMode = false;

                if (bottomSwitcher == null
                        || bottomSwitcher.getChildCount() == 0) {
                    summaryText = (TextView) findContentView(R.id.bottom_bar_text_left);
                    bottomSwitcher = (TextSwitcher) findContentView(R.id.bottom_bar_text_right);
                    bottomSwitcher.setFactory(this);
                    Animation in = AnimationUtils.loadAnimation(getAndroidContext(),
                            R.anim.slide_in_up);
                    Animation out = AnimationUtils.loadAnimation(getAndroidContext(),
                            R.anim.slide_out_down);
                    bottomSwitcher.setInAnimation(in);
                    bottomSwitcher.setOutAnimation(out);
                }
                // Each rebuild creates a new adapter and starts a new scan, dropping earlier
                // results and selections.
                final ListView listView = (ListView) findContentView(R.id.list);
                trashAdapter = new RemanentAdapter(getAndroidContext());
                listView.setAdapter(trashAdapter);
                trashAdapter.startScan();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        final RemnantItem item = trashAdapter.getItem(position);
                        item.toggle();

                        trashAdapter.notifyDataSetChanged();
                        selectionMode = false;
                        updateSummaryText(null);
                        updateClearButton();
                    }
                });
                // The initial label uses getCount, the number of all items; updateClearButton
                // later replaces it with the selected count.
                Button clearButton = (Button) findContentView(R.id.sysclear_btn_clear);
                clearButton.setText(getActivityResources().getString(R.string.sysclear_clear_one_key_process,
                        trashAdapter.getCount()));
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing when nothing is selected. Progress stays visible until the
                        // adapter's clearItems override hides it.
                        if (trashAdapter.getSelectedCount() > 0) {
                            showProgress(true);
                            trashAdapter.startCleanup();
                        }
                    }
                });

                ((CheckBox) findContentView(R.id.checkbox_select_all)).setVisibility(View.GONE);
            }

            // Checked on every selection, even without a rebuild, so the spinner comes back while
            // a scan is still running.
            if (!trashAdapter.isScanned()) {
                showProgress(true);
            }
        }
    }

    /**
     * Sets the clear-button label from the number of currently selected items.
     */
    private void updateClearButton() {
        int selectedCount = trashAdapter.getSelectedCount();
        Button clearButton = (Button) findContentView(R.id.sysclear_btn_clear);
        clearButton.setText(getActivityResources().getString(R.string.sysclear_clear_one_key_process,
                selectedCount));
        trashAdapter.getCount();
    }

    @Override
    public final void init() {
        inflateContent(R.layout.sysclear_remanent);
    }
    
    /**
     * Shows the directory being scanned, or the file summary when {@code directory} is null.
     */
    private void updateSummaryText(String directory) {
        // Once a path is shown, middle ellipsis keeps both the start and the end of a long path
        // visible; it is set only when needed and this method never resets it.
        if (directory != null && summaryText.getEllipsize() != TextUtils.TruncateAt.MIDDLE) {
            summaryText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        }
        CharSequence text;
        // Three summaries: the path being scanned; in selectionMode, the cleaned-file count
        // highlighted from index 2; otherwise the total item count highlighted from index 5. Both
        // highlights end at length - 1.
        if (directory != null) {
            text = getActivityResources().getString(R.string.sysclear_trash_searching_title,
                    directory);
        } else if (selectionMode) {
            final String tips = getActivityResources().getString(R.string.sysclear_opti_cache_tip, trashAdapter.getCleanFileCount());
            final HighlightText hint = new HighlightText(tips);
            hint.colorRange(getActivityResources().getColor(
                    R.color.highlight), 2, tips.length() - 1);
            text = hint.build();
        } else {
            final String tips = getActivityResources().getString(R.string.sysclear_trash_total_file_num, trashAdapter.getCount());
            final HighlightText hint = new HighlightText(tips);
            hint.colorRange(getActivityResources().getColor(
                    R.color.highlight), 5, tips.length() - 1);
            text = hint.build();
        }
        summaryText.setText(text);
        // The right-hand size changes only when no path is given, so it keeps its last value while
        // scan paths stream in. It shows the cleaned size in selectionMode and the selected size
        // otherwise.
        if (directory == null) {
            bottomSwitcher.setText(selectionMode ? trashAdapter.getCleanSizeText()
                    : trashAdapter.getSelectedSizeText());
        }
    }

    @Override
    public final View makeView() {
        final TextView btmView = new TextView(getAndroidContext());
        btmView.setGravity(Gravity.RIGHT);
        btmView.setTextColor(getActivityResources().getColor(
                R.color.highlight));
        return btmView;
    }

    final class RemanentAdapter extends FileCleanAdapter {

        public RemanentAdapter(Context context) {
            super(context);
        }

        @Override
        protected final void bindItemView(View v, RemnantItem item) {
            // The title reads "label [size]" and the highlight starts just after "[". For "Foo
            // [1.2 MB]" (12 characters) the bracket is at 4, so colorRange gets 5 and 11: the
            // first size character and the closing bracket.
            final TextView title = (TextView) v.findViewById(R.id.txt_sysclear_system_name);
            
            String text = item.getLabel() + " [" + item.getSizeText(getContext()) + "]";
            final HighlightText colorText = new HighlightText(text);
            int bracket = text.indexOf("[");
            colorText.colorRange(getActivityResources().getColor(
                    R.color.highlight), bracket + 1, text.length() - 1);
            
            title.setText(colorText.build());

            item.getPaths().isEmpty();
            final TextView content = (TextView) v.findViewById(R.id.txt_sysclear_system_content);
            content.setText(getContext().getString(R.string.sysclear_trash_root_folder) +
                    item.getPath());

            final CheckBox cb = (CheckBox) v.findViewById(R.id.ckb_sysclear_system_checked);
            // The listener is detached before setChecked so a recycled row does not fire the
            // previous item's handler; the tag then names the current item.
            cb.setOnCheckedChangeListener(null);
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(item.isChecked());
            cb.setTag(item);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    final RemnantItem item = (RemnantItem) buttonView.getTag();
                    // Only a real change updates the item and refreshes the page.
                    if (item.isChecked() != isChecked) {
                        item.setChecked(isChecked);
                        trashAdapter.notifyDataSetChanged();
                        updateClearButton();
                        updateSummaryText(null);
                    }
                }
            });
        }

        @Override
        protected final void onRemanentFileFound(File file) {
            selectionMode = false;
            updateSummaryText(file.getAbsolutePath());
        }

        @Override
        public final void clearItems() {
            showProgress(false);

            super.clearItems();
            notifyDataSetChanged();
            selectionMode = false;
            updateSummaryText(null);
            updateClearButton();

            final String tips = getActivityResources().getString(R.string.sysclear_opti_cache_tip, trashAdapter.getCleanFileCount())
                    + trashAdapter.getCleanSizeText();
            new CustomToast(getAndroidContext(), tips, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onScanReset() {
            // Ends the scan display: hides progress and replaces any scanning path with the
            // totals.
            showProgress(false);
            selectionMode = false;
            updateSummaryText(null);
            updateClearButton();
        }
    }
}

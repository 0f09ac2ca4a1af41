/*
 * List adapter that shows one directory level of a DiskUsageItem tree and lets the user select and
 * delete entries. loadDirectory swaps in a directory's children and empties the selection; getView
 * binds each row, adds or drops its item in selectedItems by its check state and notifies the
 * listener. deleteSelected hands a snapshot of that selection to a background task that deletes
 * checked items and removes their rows on the UI thread. items is guarded by lock and
 * selectedItems by its own monitor.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevio.ui.DiskUsageProgressBar;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.RemanetFileListDatabase;

import java.util.ArrayList;
import java.util.List;

import galdevio.filesystem.FileItem;

public final class DiskUsageAdapter extends BaseAdapter {
    /**
     * Opened with the adapter and used only to look up app labels for rows in getView.
     */
    private RemanetFileListDatabase dbHelper = null;

    private Object lock = new Object();
    private List<DiskUsageItem> items = new ArrayList<DiskUsageItem>();
    private List<DiskUsageItem> selectedItems = new ArrayList<DiskUsageItem>();
    /**
     * Stays null with the two-argument constructor, so no row then gets an app label.
     */
    private FileItem rootItem = null;
    private Context context;
    private OnSelectionChangedListener listener = null;

    public DiskUsageAdapter(Context context, FileItem root, OnSelectionChangedListener listener) {
        this(context, listener);
        this.rootItem = root;
        // The root item has no parent, so its listing has no back entry and navigateUp stops
        // there.
        this.loadDirectory(new DiskUsageItem(rootItem, null));
    }

    public DiskUsageAdapter(Context context, OnSelectionChangedListener listener) {
        this.context = context;
        this.listener = listener;
        dbHelper = new RemanetFileListDatabase(context, new XmlDatabaseDefinition(context));
    }

    public final boolean navigateUp() {
        synchronized (this.lock) {
            // Returns false when nothing is listed or the first row is not a back entry, which is
            // the case at the root.
            if (this.items == null || this.items.size() <= 0) {
                return false;
            }
            DiskUsageItem item = this.items.get(0);
            if (!item.isBackEntry()) {
                return false;
            }
            this.loadDirectory(item.getParent());
            return true;
        }
    }

    private void loadDirectory(DiskUsageItem curItem) {
        List<DiskUsageItem> fileItems = curItem.getChildren();
        if (fileItems != null && !fileItems.isEmpty()) {
            DiskUsageItem item = fileItems.get(0);
            // The back entry's parent becomes the current directory's parent, since setParent
            // copies the given item's parent, so loading it later goes up exactly one level.
            if (item.isBackEntry()) {
                item.setParent(curItem);
            }
        }
        // The selection is cleared before the rows change, because it is rebuilt only as new rows
        // are bound in getView.
        synchronized (this.selectedItems) {
            this.selectedItems.clear();
        }
        synchronized (this.lock) {
            // The children list is shared, not copied, so removals in onProgressUpdate also change
            // the cached children of that directory.
            this.items = fileItems;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.diskusage_list_item, parent, false);
        }
        final DiskUsageItem item = this.getEntry(position);
        ImageView fileIcon = (ImageView) view.findViewById(R.id.img_diskusage_type);
        TextView name = (TextView) view.findViewById(R.id.txt_diskusage_name);
        TextView size = (TextView) view.findViewById(R.id.txt_diskusage_size);
        TextView pkgText = (TextView) view.findViewById(R.id.txt_diskusage_app);
        DiskUsageProgressBar percent = (DiskUsageProgressBar) view.findViewById(R.id.diskusage_progress);
        TextView percentText = (TextView) view.findViewById(R.id.txt_diskusage_content);
        CheckBox checked = (CheckBox) view.findViewById(R.id.ckb_diskusage_checked);

        if (item.isBackEntry()) {
            // A back row shows only its icon and label.
            percent.setVisibility(View.GONE);
            checked.setVisibility(View.GONE);
            size.setVisibility(View.GONE);
            pkgText.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            fileIcon.setBackgroundResource(R.drawable.diskusage_ic_folder_back);
            name.setText(R.string.diskusage_back_item);
        } else {
            CharSequence label = item.getAppLabel(dbHelper, rootItem);
            // Rows are recycled, so every view hidden for a back row must be made visible again.
            size.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            percent.setVisibility(View.VISIBLE);
            checked.setVisibility(View.VISIBLE);
            if (label != null) {
                pkgText.setVisibility(View.VISIBLE);
                pkgText.setText(label);
            } else {
                pkgText.setVisibility(View.GONE);
            }
            if (item.isDirectory()) {
                fileIcon.setBackgroundResource(R.drawable.diskusage_ic_folder);
            } else if (item.isFile()) {
                fileIcon.setBackgroundResource(R.drawable.diskusage_ic_file);
            }
            name.setText(item.getName());
            size.setText(item.getSizeText(this.context));
            percent.setUsagePercent(Math.round(item.getPercent()));
            percentText.setText(item.getPercentText());
            // The tag is set before setChecked: a recycled box still carries its previous
            // listener, which reads the tag, finds the state already equal and does nothing.
            checked.setTag(item);
            checked.setChecked(item.isChecked());
            checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DiskUsageItem item = (DiskUsageItem) buttonView.getTag();
                    // Only a real change updates the item and rebinds the rows, which also
                    // refreshes selectedItems.
                    if (item.isChecked() != isChecked) {
                        item.setChecked(isChecked);
                        DiskUsageAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            // The selection is kept in step only for rows as they are bound; contains keeps a row
            // bound again from being added twice.
            synchronized (this.selectedItems) {
                if (item.isChecked()) {
                    if (!this.selectedItems.contains(item)) {
                        this.selectedItems.add(item);
                    }
                } else {
                    this.selectedItems.remove(item);
                }
            }
            // The listener hears about every bound row, not only about changes.
            if (listener != null) {
                this.listener.onSelectionChanged();
            }
        }
        return view;
    }

    public final int getSelectedCount() {
        int selectedCount;
        synchronized (this.selectedItems) {
            selectedCount = this.selectedItems.size();
        }
        return selectedCount;
    }

    @Override
    public final int getCount() {
        int size;
        synchronized (this.lock) {
            if (this.items == null) {
                size = 0;
            } else {
                size = this.items.size();
            }
        }
        return size;
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    /**
     * Returns null when no list is set; a position outside the list throws from List.get.
     */
    public final DiskUsageItem getEntry(int position) {
        DiskUsageItem diskUsageItem;
        synchronized (this.lock) {
            if (this.items == null) {
                diskUsageItem = null;
            } else {
                diskUsageItem = this.items.get(position);
            }
        }
        return diskUsageItem;
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so ids shift after reloads or deletions.
        return position;
    }

    public final void deleteSelected(DiskUsageItem.OnFileDeletedListener callback) {
        new DeleteSelectedTask(callback).execute(new Void[0]);
    }

    /**
     * A back entry loads the parent level first. Files always toggle; while anything is selected,
     * directories toggle too instead of opening, and with no selection a directory click opens it.
     */
    public final void onItemClicked(DiskUsageItem item) {
        if (item.isBackEntry()) {
            this.loadDirectory(item.getParent());
        }
        if (item.isFile() || this.getSelectedCount() > 0) {
            item.toggle();
            this.notifyDataSetChanged();
        } else if (item.isDirectory()) {
            this.loadDirectory(item);
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    /**
     * Runs deleteChecked off the UI thread; AsyncTask delivers progress and completion on the UI
     * thread.
     */
    private final class DeleteSelectedTask extends AsyncTask {
        private DiskUsageItem.OnFileDeletedListener callback = null;

        public DeleteSelectedTask(DiskUsageItem.OnFileDeletedListener callback) {
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return deleteChecked();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The deleted items are gone from the list, so the selection is emptied rather than
            // rebuilt.
            synchronized (selectedItems) {
                selectedItems.clear();
            }
            synchronized (lock) {
                // The listener is told only when no real rows remain: an empty list or just the
                // back entry.
                if ((items.isEmpty() || (items.size() == 1 && items.get(0).isBackEntry())) && listener != null) {
                    listener.onSelectionChanged();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // values is the one-element array given to publishProgress; removal matches by
            // identity, as DiskUsageItem does not override equals.
            DiskUsageItem[] deleted = (DiskUsageItem[]) values;
            synchronized (lock) {
                for (DiskUsageItem remove : deleted) {
                    items.remove(remove);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Deletes only items that are still checked and sums their sizes. Each row is removed on
         * the UI thread as soon as it is published. It works on a copy of the selection, so rows
         * bound meanwhile neither wait for the deletion nor change the list it walks.
         */
        private Long deleteChecked() {
            long freedSpace = 0;
            List<DiskUsageItem> checked;
            synchronized (selectedItems) {
                checked = new ArrayList<DiskUsageItem>(selectedItems);
            }
            for (DiskUsageItem item : checked) {
                if (item.isChecked()) {
                    freedSpace += item.getSize();
                    item.delete(callback);
                    publishProgress(new DiskUsageItem[]{item});
                }
            }
            return Long.valueOf(freedSpace);
        }
    }
}

/*
 * Adapter for an app list that keeps its items sorted by a pinyin key of each label, compared with
 * a Chinese-locale collator, and tracks which apps are ticked. Each bind builds a ViewHolder whose
 * checkbox listener updates the item's flag, the checkedApps list and the running selectedSize,
 * then reports the new total to the SizeListener. Both add and addApp re-sort the whole list after
 * inserting.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class AllAppAdapter extends TaggedArrayAdapter implements Comparator {
	/**
	 * Holds the ticked apps in the order they were ticked. isAppChecked stops the same item from
	 * being added twice.
	 */
	public ArrayList<AppItem> checkedApps = new ArrayList<AppItem>();
	/**
	 * Sum of getSize() over checkedApps, kept in step by the checkbox listener. reduceSize
	 * subtracts from it directly.
	 */
	private long selectedSize;
	Context context = null;
	public long totalSize = 0;

	private AppDataHelper helper;
	SizeListener sizeListener;

	/**
	 * Receives the selected total as a decimal string after each checkbox event.
	 */
	public static interface SizeListener {
		void onSizeChanged(String size);
	}

	public final class ViewHolder {
		private ImageView icon = null;
		private TextView name = null;
		private TextView size = null;
		private TextView version = null;
		private TextView flag = null;
		private CheckBox checkBox = null;
		private AppItem item;

		public ViewHolder(View convertView, AppItem item) {
			this.item = item;

			icon = (ImageView) convertView.findViewById(R.id.app_icon);
			name = (TextView) convertView.findViewById(R.id.app_name);
			size = (TextView) convertView.findViewById(R.id.app_size);
			version = (TextView) convertView.findViewById(R.id.app_version);
			flag = (TextView) convertView.findViewById(R.id.app_flag);
			checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_app_selected);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(item != null){
						item.setChecked(isChecked);
						Log.d("AppMgrSystemAppDisableAdapter", "!!!!!!!!# " +item.isChecked());
						Log.i("AppMgrSystemAppDisableAdapter","##!!!!!!!!!!##### "+isAppChecked(item));
						// Membership in checkedApps decides whether the total changes, so a
						// repeated event is not counted twice. Example: ticking an app of size 300
						// adds 300, and a second true event leaves the total at 300.
						if (item.isChecked()){
							if (!isAppChecked(item)) {
								selectedSize += item.getSize();
								checkedApps.add(item);
							}
						} else {
							if (isAppChecked(item)) {
								selectedSize -= item.getSize();
								checkedApps.remove(item);
							}
						}
					
					// This fires on every event for a non-null item, even when the total did not
					// change, and it dereferences sizeListener without a null check.
					sizeListener.onSizeChanged(String.valueOf(getSelectedSize()));
					}
				}
			});
			
			
			// Tags the row with its AppItem. bindItemView also stores this holder under the view's
			// own id as a key.
			convertView.setTag(this.item);
		}
	}

	public AllAppAdapter(Context context, List<AppItem> apps, SizeListener checkListener) {
		super(context, R.layout.appmgr_list_item_system_app, R.id.app_name, apps);
		Logger.logError("AppMgrSystemAppDisableAdapter", "super end=" + System.currentTimeMillis());
		this.context = context;
		this.helper = AppDataHelper.getInstance(context);
		this.sizeListener = checkListener;
		Logger.logError("AppMgrSystemAppDisableAdapter", "sort begin" + System.currentTimeMillis());
		// The initial sort is skipped only when no list is passed in.
		if (apps != null)
			this.sort(this);
		Logger.logError("AppMgrSystemAppDisableAdapter", "sort end" + System.currentTimeMillis());
	}

	@Override
	public final int compare(Object obj1, Object obj2) {
		
	    AppItem appItem1 = (AppItem) obj1;
	    AppItem appItem2 = (AppItem) obj2;
	    PinyinHelper pinyinHelper = PinyinHelper.getInstance();
	    // Runs of whitespace collapse to one space and the ends are trimmed before the key is
	    // taken. Labels that differ only in spacing therefore compare equal.
	    String label1 = pinyinHelper.getSortKey(appItem1.getLabel().replaceAll("\\s+", " ").trim());
	    String label2 = pinyinHelper.getSortKey(appItem2.getLabel().replaceAll("\\s+", " ").trim());
		return Collator.getInstance(Locale.CHINA).compare(label1, label2);
	}
	
	

	public final void addApp(AppItem item) {
		super.add(item);
		// Re-sorts after every insertion, so new items land in label order.
		this.sort(this);
	}

	@Override
	protected final void initItemView(View view, AppItem appItem) {

	}

	@Override
	protected final void bindItemView(View view, AppItem appItem) {
		Logger.logDebug("AA", "onItemViewRefresh " + appItem.getPackageName());
		// A fresh holder, with a fresh checkbox listener bound to this item, is built on every
		// bind.
		view.setTag(view.getId(), new ViewHolder(view, appItem));
		ViewHolder holder = (ViewHolder) view.getTag(view.getId());
		holder.icon.setImageDrawable(appItem.getIcon(this.context));
		holder.name.setText(appItem.getLabel());
		holder.size.setVisibility(View.GONE);
		String versionName = appItem.getVersionName();
		if (versionName != null) {
			holder.version.setText(getContext().getString(R.string.appmgr_app_version, appItem.getVersionName()));
		} else {
			holder.version.setText(getContext().getString(R.string.appmgr_app_version_null));
		}

		holder.flag.setVisibility(View.GONE);
		if (appItem.isWhitelisted()) {
			holder.flag.setVisibility(View.VISIBLE);
			holder.flag.setText(getContext().getString(R.string.appmgr_system_app_tag));
			holder.flag.setTextColor(getContext().getResources().getColor((R.color.highlight)));
		} else {
			holder.flag.setVisibility(View.GONE);
		}
		// If this changes the box's state, the new listener fires. A checked item bound into an
		// unticked row then joins checkedApps if it is absent.
		holder.checkBox.setChecked(appItem.isChecked());
		
	}

	public final void toggleChecked(int position) {
		AppItem appItem = getItem(position);

		Logger.logInfo("AppMgrSystemAppDisableAdapter", "setChecked()...position=" + position
			+ "----pkgName=" + appItem.getPackageName());

		// Flips only the item's flag. This method does not touch checkedApps or selectedSize
		// itself.
		appItem.setChecked(!appItem.isChecked());

		notifyDataSetChanged();
	}

	public final long getSelectedSize() {
		return this.selectedSize;
	}

	public final void reduceSize(long delta) {
		this.selectedSize -= delta;
	}

	public final boolean isAppChecked(AppItem item) {
		return checkedApps.contains(item);
	}

	public final int getCheckedCount() {
		return  checkedApps.size();
	}

	public final void clearChecked() {
		// Empties the list only. selectedSize and each item's checked flag keep their values.
		if (checkedApps != null) {
			checkedApps.clear();
		}
	}

	public final String[] getCheckedLabels() {
		   int checkSize =  checkedApps.size();
		// Returns null rather than an empty array when nothing is selected.
		if (checkSize == 0)
			return null;
		String[] labels = new String[checkSize];
		for (int i = 0; i < checkSize; i++) {
			AppItem item = checkedApps.get(i);
			labels[i] = item.getLabel();
		}
		return labels;
	}

	@Override
	public final void add(AppItem item) {
		   // Sends ArrayAdapter.add through addApp so every insertion is followed by a sort.
		   addApp(item);

	}

}

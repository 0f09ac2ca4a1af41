/*
 * Adapter listing apps, where each app's checkbox adds it to or removes it from the
 * running-process whitelist kept in WhiteListDatabase. Sorting puts whitelisted apps before the
 * rest and orders each group by a pinyin label key under a Chinese-locale collator. As a side
 * effect, sorting sets each compared item's checked flag from the store. Binding reads the store
 * again to set the box, and the box's listener writes changes back, showing a toast when an app is
 * added.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevio.ui.CustomToast;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.WhiteListDatabase;
import com.lenovo.optimizer.database.WhiteListTable;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class WhiteListAdapter extends TaggedArrayAdapter implements Comparator<AppItem> {
	private Context context;
	/**
	 * Both sorting and binding query this store once per item.
	 */
	private WhiteListDatabase whiteListStore;
	
	private final class ViewHolder {
		private ImageView icon = null;
		private TextView name = null;
		private CheckBox checkBox = null;
		
		public ViewHolder(View convertView, final AppItem appInfo) {
			icon = (ImageView) convertView.findViewById(R.id.icon);
			name = (TextView) convertView.findViewById(R.id.name);
			checkBox = (CheckBox) convertView.findViewById(R.id.checked);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Acts only when the box disagrees with the item's flag, so setting the box to
					// a state the flag already holds writes nothing to the store.
					if (appInfo.isChecked() != isChecked) {
						if (isChecked) {
							whiteListStore.enable(appInfo.getPackageName(), WhiteListTable.WhiteListColumn.RunningProcess);
							String addIgnoreList = getContext().getString(R.string.add_into_protectd_list,name.getText());
							CustomToast toast = new CustomToast(getContext(), addIgnoreList, Toast.LENGTH_SHORT);
							toast.show();
						} else {
							whiteListStore.disable(appInfo.getPackageName(), WhiteListTable.WhiteListColumn.RunningProcess);
						}
						// The flag is flipped after the store write, so a later event with the
						// same state is ignored.
						appInfo.toggleChecked();
					}
				}
			});
			convertView.setTag(appInfo);
		}
	}

	public WhiteListAdapter(Context context, List<AppItem> packags) {
		super(context, R.layout.sysclear_process_whiltelist_item, R.id.name, packags);
		this.context = context;
		this.whiteListStore =  new WhiteListDatabase(context, new XmlDatabaseDefinition(context));
		this.sort(this);
	}
	
	private boolean isInWhiteList(String packageName) {
		return whiteListStore.isEnabled(packageName, WhiteListTable.WhiteListColumn.RunningProcess);
	}

	/**
	 * One static Chinese-locale collator, shared by all comparisons in this class.
	 */
	private static final Collator collator = Collator.getInstance(java.util.Locale.CHINA);

	// Whitelisted apps come first, each group ordered by label
	@Override
	public final int compare(AppItem appInfo1, AppItem appInfo2) {
		
		boolean isWhiteList1= isInWhiteList(appInfo1.getPackageName());
		boolean isWhiteList2 = isInWhiteList(appInfo2.getPackageName());

		PinyinHelper pinyinHelper = PinyinHelper.getInstance();
		String label1 = pinyinHelper.getSortKey(appInfo1.getLabel().replaceAll("\\s+", " ").trim());
		String label2 = pinyinHelper.getSortKey(appInfo2.getLabel().replaceAll("\\s+", " ").trim());
		// Comparing overwrites both items' checked flags with their stored whitelist state.
		appInfo1.setChecked(isWhiteList1);
		appInfo2.setChecked(isWhiteList2);

		// Example: whitelisted A against non-whitelisted B returns -1, so A comes first. B against
		// A returns 1, and two items in the same group compare by label key.
		if (!isWhiteList1 && !isWhiteList2) {
			return collator.compare(label1, label2);
		} else if (!isWhiteList1) {
            return 1;
        } else {
			if (isWhiteList2)
			{
				return collator.compare(label1, label2);
			} else {
				return -1;
			}
		}
	}
	
	@Override
	protected final void initItemView(View view, AppItem appInfo) {
		//NOP
	}

	@Override
	protected final void bindItemView(View view, AppItem appInfo) {
		Log.d("ClearProcessWhiteListAdapter", "item : " + appInfo.isChecked() + " , " + appInfo.getPackageName());
		view.setTag(view.getId(), new ViewHolder(view, appInfo));
		ViewHolder holder = (ViewHolder) view.getTag(view.getId());
		holder.icon.setImageDrawable(appInfo.getIcon(this.context));
		holder.name.setText(appInfo.getLabel());

		// The box state comes from the store, not from the item's flag.
		if (isInWhiteList(appInfo.getPackageName())) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
	}
}

/*
 * Adapter for system apps in a list or a grid layout. The three-argument constructor picks the
 * list row, and the one with a trailing byte picks the grid item. Items are sorted by a pinyin key
 * built from each app's label, as returned by AppDataHelper for its package, and compared with a
 * Chinese-locale collator. The selection lives in a static checkedApps list shared by every
 * instance. toggleChecked updates it, and the static accessors read it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class SystemAppAdapter extends TaggedArrayAdapter implements
		Comparator {
	/**
	 * Static, so all instances and all callers of the static helpers share one selection. It keeps
	 * its contents until clearChecked empties it.
	 */
	public static ArrayList<AppItem> checkedApps = new ArrayList<AppItem>();
	/**
	 * Starts at 0 and changes only through reduceSize.
	 */
	private long selectedSize;

	private Context context = null;

	private AppDataHelper helper;

	private int viewMode = 0; //0-list 1-Grid

	private CheckListener checkListener;

	private long totalSize = 0;

	public static interface CheckListener {
	}

	public final class ViewHolder {
		private ImageView icon = null;
		private TextView name = null;
		private TextView size = null;
		private TextView version = null;
		private TextView flag = null;
		private CheckBox checkBox = null;
		private ImageView gridCheck = null;
		private LinearLayout gridLayout = null;
		private AppItem item;

		public ViewHolder(View convertView, AppItem item) {
			this.item = item;
			// Only the views of the current layout are looked up, and the other layout's fields
			// stay null. bindItemView must therefore branch on viewMode the same way.
			if (viewMode == 0) {
				this.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				this.name = (TextView) convertView.findViewById(R.id.app_name);
				this.size = (TextView) convertView.findViewById(R.id.app_size);
				this.version = (TextView) convertView.findViewById(R.id.app_version);
				this.flag = (TextView) convertView.findViewById(R.id.app_flag);
				this.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox_app_selected);
				} else {
				gridLayout = (LinearLayout) convertView.findViewById(R.id.grid_item_layout);
				this.icon = (ImageView) convertView.findViewById(R.id.grid_item_img);
				this.name = (TextView) convertView.findViewById(R.id.grid_apps_name);
				this.gridCheck = (ImageView) convertView.findViewById(R.id.grid_item_check);

				this.size = (TextView) convertView.findViewById(R.id.grid_apps_size);
			}
			convertView.setTag(this.item);
		}
	}

	public SystemAppAdapter(Context context, List<AppItem> apps, CheckListener checkListener) {
		super(context, R.layout.appmgr_list_item_system_app, R.id.app_name, apps);
		this.context = context;

		this.helper = AppDataHelper.getInstance(context);
		this.checkListener = checkListener;
		// Set before sorting, so the holder and bindItemView use the list-row views.
		viewMode = 0;

		this.sort(this);
	}
	
	public SystemAppAdapter(Context context, List<AppItem> apps, CheckListener checkListener, byte b) {
		super(context, R.layout.appmgr_list_grid_item, R.id.grid_apps_name, apps);
		this.context = context;

		this.helper = AppDataHelper.getInstance(context);
		
		this.checkListener = checkListener;
		// Grid mode makes holders look up the grid ids, and binding shows only the check overlay.
		viewMode = 1;
		this.sort(this);
	}

	@Override
	public final int compare(Object obj1, Object obj2) {
		AppItem appItem1 = (AppItem) obj1;
		AppItem appItem2 = (AppItem) obj2;
		// Labels come from AppDataHelper by package name, not from AppItem.getLabel. Whitespace is
		// collapsed and trimmed before keying.
		String label1 = helper.getAppLabel(appItem1.getPackageName())
										.replaceAll("\\s+", " ").trim();
		String sortKey1 = toSortKey(label1);
		String label2 = helper.getAppLabel(appItem2.getPackageName())
										.replaceAll("\\s+", " ").trim();
		String sortKey2 = toSortKey(label2);;
	    return collator.compare(sortKey1, sortKey2);
	}

	/**
	 * One static Chinese-locale collator, shared by all comparisons in this class.
	 */
	private static final Collator collator = Collator.getInstance(Locale.CHINA);

    /**
     * Builds the key by joining tokens in order: pinyin tokens contribute their target text and
     * all others their source text. Example: a token with source "A" of another type, then a
     * pinyin token with target "y", give "Ay".
     */
    private static String toSortKey(String string) {
        ArrayList<PinyinHelper.Token> tokens = PinyinHelper.getInstance().tokenize(string);
        int size = tokens.size();
        String[] sortkey = new String[size];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            PinyinHelper.Token token = tokens.get(i);
            if (PinyinHelper.PINYIN == token.type) {
                sortkey[i] = token.target;
            } else {
                sortkey[i] = token.source;
            }
        }
        for (int i = 0; i < sortkey.length; i++) {
            sb.append(sortkey[i]);
        }
        return sb.toString();
    }

	@Override
	protected final void initItemView(View view, AppItem appItem) {
				}

	@Override
	protected final void bindItemView(View view, AppItem appItem) {
		view.setTag(view.getId(), new ViewHolder(view, appItem));
		ViewHolder holder = (ViewHolder) view.getTag(view.getId());
		holder.icon.setImageDrawable(appItem.getIcon(this.context));
		holder.name.setText(appItem.getLabel());
		// List rows hide the size and show the version, with a fallback string when versionName is
		// null. Grid cells only show or hide the check mark.
		if (viewMode == 0) {
			holder.size.setVisibility(View.GONE);

			String versionName = appItem.getVersionName();
			if (versionName != null) {
				holder.version.setText(getContext().getString(R.string.appmgr_app_version, appItem.getVersionName()));
			} else {
				holder.version.setText(getContext().getString(R.string.appmgr_app_version_null));
			}

			Logger.logDebug("AppMgrSystemAppAdapter", "flag : " + appItem.isWhitelisted());
			// The flag is always hidden here, and the whitelist state is only logged.
			holder.flag.setVisibility(View.GONE);
			
			holder.checkBox.setChecked(appItem.isChecked());
		} else{
			holder.size.setVisibility(View.GONE);
			if (appItem.isChecked()) {
				holder.gridCheck.setVisibility(View.VISIBLE);
			} else {
				holder.gridCheck.setVisibility(View.GONE);
			}
		}
	}

	public final void toggleChecked(int position) {
		AppItem appItem = this.getItem(position);
		Logger.logInfo("AppMgrSystemAppAdapter", "setChecked()...position=" + position
			+ "----pkgName=" + appItem.getPackageName());
		// The flipped state decides whether the item joins or leaves the shared checkedApps.
		appItem.setChecked(!appItem.isChecked());
		if (appItem != null) {
			if (appItem.isChecked()) {
				checkedApps.add(appItem);
			} else {
				checkedApps.remove(appItem);
			}
		}
		Log.d("AppMgrDebug", "mgrSystemAppList size = " + checkedApps.size());
		// Triggers a rebind so the checkbox or grid check mark shows the new state.
		super.notifyDataSetChanged();
	}

	public final long getSelectedSize() {
		return this.selectedSize;
	}

	public final void reduceSize(long delta) {
		this.selectedSize -= delta;
	}

	public static int getCheckedCount() {
		// Returns 0 if the list is null. getCheckedNumber gives the same count without this check.
		return checkedApps == null ? 0 : checkedApps.size();
	}

	public static ArrayList<AppItem> getCheckedApps() {
		// Returns the live shared list, not a copy, so callers see later changes and can alter the
		// selection.
		return checkedApps;
	}

	public static int getCheckedNumber() {
		return checkedApps.size();
	}

	public static void clearChecked() {
		// Clears the list only. Each AppItem keeps its checked flag.
		if (checkedApps != null) {
			checkedApps.clear();
		}
	}

	public static String[] getCheckedLabels() {
		int checkSize =  checkedApps.size();
		// Returns null, not an empty array, when nothing is selected.
		if (checkSize == 0)
			return null;
		String[] labels = new String[checkSize];
		for (int i = 0; i < checkSize; i++) {
			AppItem item = checkedApps.get(i);
			labels[i] = item.getLabel();
		}
		return labels;
	}
}

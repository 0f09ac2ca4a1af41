/*
 * Adapter for user-installed apps, shown as a list (three-argument constructor) or as a grid
 * (trailing byte). List mode sorts the largest apps first and shows the version, the size text and
 * a system flag. Grid mode sorts by a pinyin label key and shows only a check mark. toggleChecked
 * maintains a static checkedApps list shared across instances, recomputes selectedSize from it and
 * reports the total to the SizeListener. Removing an app also drops it from the selection, and
 * uninstallApp opens the system uninstall screen for a package.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public final class UserAppAdapter extends TaggedArrayAdapter implements Comparator {
	/**
	 * Static, so the selection and the totals derived from it span every instance of this adapter.
	 */
	public static ArrayList<AppItem> checkedApps = new ArrayList<AppItem>();
	/**
	 * Rebuilt from scratch in toggleChecked as the sum of getSize over checkedApps. reduceSize
	 * lowers it between toggles.
	 */
	private long selectedSize = 0;
	Context context = null;
	private AppDataHelper helper;
	private int viewMode = 0; //0-list 1-grid
	SizeListener sizeListener;
	private ArrayList<AppItem> gridCache = null;
	private ArrayList<AppItem> listCache = null;
	
	private final class ViewHolder {
		private ImageView icon = null;
		private TextView name = null;
		private TextView version = null;
		private TextView flag = null;
		private TextView size = null;
		private CheckBox checkBox = null;
		private ImageView gridCheck = null;
		private LinearLayout gridLayout = null;

		public ViewHolder(View convertView, final AppItem appInfo) {
			// Only the current layout's views are looked up, and the other layout's fields stay
			// null. bindItemView must branch on viewMode the same way.
			if (viewMode == 0) {
				icon = (ImageView) convertView.findViewById(R.id.app_icon);
				name = (TextView) convertView.findViewById(R.id.app_name);
				version = (TextView) convertView.findViewById(R.id.app_version);
				flag = (TextView) convertView.findViewById(R.id.app_flag);
				size = (TextView) convertView.findViewById(R.id.app_size);
				checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_app_selected);
			} else {
				gridLayout = (LinearLayout) convertView.findViewById(R.id.grid_item_layout);
				icon = (ImageView) convertView.findViewById(R.id.grid_item_img);
				name = (TextView) convertView.findViewById(R.id.grid_apps_name);
				gridCheck = (ImageView) convertView.findViewById(R.id.grid_item_check);
				size = (TextView) convertView.findViewById(R.id.grid_apps_size);
			}
			convertView.setTag(appInfo);
		}
	}

	public static interface SizeListener {
		void onSizeChanged(String size);
	}

	public UserAppAdapter(Context context, List<AppItem> apps, SizeListener checkListener) {
		super(context, R.layout.appmgr_list_item_app_user_installed, R.id.app_name, apps);
		this.helper = AppDataHelper.getInstance(context);
		this.context = context;
		sizeListener = checkListener;
		listCache = new ArrayList<AppItem>();
		// Set before sort, because compare reads viewMode to choose size order over label order.
		viewMode = 0;
		this.sort(this);
	}
	
	public UserAppAdapter(Context context, List<AppItem> apps, SizeListener checkListener, byte b) {
		super(context, R.layout.appmgr_list_grid_item, R.id.grid_apps_name, apps);
		this.helper = AppDataHelper.getInstance(context);
		this.context = context;
		sizeListener = checkListener;
		gridCache = new ArrayList<AppItem>();
		viewMode = 1;
		this.sort(this);
	}

	private static final Collator collator = Collator.getInstance(Locale.CHINA);
	
	// List mode: larger apps first; grid mode: by label
	@Override
	public final int compare(Object obj1, Object obj2) {
		AppItem item1 = (AppItem)obj1;
		AppItem item2 = (AppItem)obj2;
		
		// The default -1 stands when item1 is larger; otherwise the result is 1 if item1 is
		// smaller and 0 if the sizes are equal. Example: sizes 500 and 200 give -1, so 500 comes
		// first, while 200 and 500 give 1.
		int rel = -1;
		
		if (viewMode == 0){
		    if (item1.getSize() <= item2.getSize()) {
		        rel = item1.getSize() < item2.getSize() ? 1 : 0;
		    }
		}else{
		    // Grid keys use AppDataHelper's label for each package, with whitespace collapsed and
		    // trimmed.
		    String label1 = helper.getAppLabel(item1.getPackageName()).replaceAll("\\s+", " ").trim();
		    String sortKey1 = toSortKey(label1);
		    String label2 = helper.getAppLabel(item2.getPackageName()).replaceAll("\\s+", " ").trim();
		    String sortKey2 = toSortKey(label2);;
		    
		    rel = collator.compare(sortKey1, sortKey2);
		}
		
		return rel;
	}
	
	 /**
	  * Joins tokens in order, taking the target text for pinyin tokens and the source text
	  * otherwise. Example: source "A" of another type followed by a pinyin token with target "y"
	  * gives "Ay".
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
	protected final void initItemView(View view, AppItem appInfo) {
		//NOP
	}

	@Override
	public final void remove(AppItem object){
		// Sends ArrayAdapter.remove through removeApp so the app also leaves the shared selection.
		removeApp(object);
	}

	public final void removeApp(AppItem info) {
		if (checkedApps != null) {
			// The app leaves the selection here, but selectedSize is not recomputed until the next
			// toggleChecked.
			checkedApps.remove(info);
		}
		super.remove(info);
		notifyDataSetChanged();
	}
	
	@Override
	protected final synchronized void bindItemView(View view, AppItem appInfo) {
		view.setTag(view.getId(), new ViewHolder(view, appInfo));
		ViewHolder holder = (ViewHolder) view.getTag(view.getId());
		holder.icon.setImageDrawable(appInfo.getIcon(this.context));
		holder.name.setText(appInfo.getLabel());
		if (viewMode == 0) {
			String versionName = appInfo.getVersionName();
			if (versionName != null) {
				holder.version.setText(getContext().getString(R.string.appmgr_app_version, appInfo.getVersionName()));
			} else {
				holder.version.setText(getContext().getString(R.string.appmgr_app_version_null));
			}
			// System apps get a highlighted flag label, and other apps hide it.
			if (appInfo.isSystem()){
				holder.flag.setVisibility(View.VISIBLE);
				holder.flag.setText(getContext().getString(R.string.appmgr_uninstall_app_flag_system));
				holder.flag.setTextColor(getContext().getResources().getColor((R.color.highlight)));
			}else{
				holder.flag.setVisibility(View.GONE);
			}
			holder.size.setText(appInfo.getSizeText(getContext()));
			if (appInfo.isChecked()) {
				Log.d("UserInstalledPackageAdapter", "item checked=" + appInfo.getLabel());
			}
			holder.checkBox.setChecked(appInfo.isChecked());
		}else{
			holder.size.setVisibility(View.GONE);
			if (appInfo.isChecked()) {
				holder.gridCheck.setVisibility(View.VISIBLE);
			} else {
				holder.gridCheck.setVisibility(View.GONE);
			}
		}
	}

	public final void toggleChecked(int position) {
		AppItem appItem = getItem(position);
		Logger.logInfo("UserInstalledPackageAdapter", "setChecked()...position=" + position
			+ "----pkgName=" + appItem.getPackageName());
		// The total is reset, then rebuilt below from the whole static list. Example: checked apps
		// of size 100 and 250 give 350.
		selectedSize = 0;
		appItem.setChecked(!appItem.isChecked());
		if (appItem != null) {
			if (appItem.isChecked()) {
				checkedApps.add(appItem);
			} else {
				if (checkedApps.contains(appItem))
					checkedApps.remove(appItem);
			}
		}
		for (int i = 0; i < checkedApps.size(); i++) {
			selectedSize += checkedApps.get(i).getSize();
		}
		// The listener is optional here, and it receives the total as a decimal string.
		if (sizeListener != null) {
			sizeListener.onSizeChanged(String.valueOf(selectedSize));
		}
		notifyDataSetChanged();
	}

	public static int getCheckedCount() {
		return checkedApps == null ? 0 : checkedApps.size();
	}
	
	public final long getSelectedSize() {
		return this.selectedSize;
	}

	public final void reduceSize(long delta) {
		this.selectedSize -= delta;
	}

	public static ArrayList<AppItem> getCheckedApps(){
		// Returns the live shared list, not a copy.
		return checkedApps;
	}
	
	public final void uninstallApp(String pkgName) {
		// A null package name does nothing.
		if (pkgName != null) {
			Logger.logDebug("UserInstalledPackageAdapter", "unInstalDataPackageIntent : " + pkgName);
			// ACTION_DELETE with a package: URI asks the system to uninstall that package.
			// NEW_TASK lets startActivity work when the context is not an Activity.
			Uri packageURI = Uri.parse("package:" + pkgName);
			Intent uninstallIntent = new Intent();
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uninstallIntent.setAction(Intent.ACTION_DELETE);
			uninstallIntent.setData(packageURI);
			getContext().startActivity(uninstallIntent);
		}
	}
}

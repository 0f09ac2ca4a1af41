/*
 * Shows APK files from storage in a checkable list on either of two pages. Each row shows the
 * icon, label, version, a path relative to its storage root, a status label and the file size. The
 * constructor used picks the page, its callback and the first sort order; sortByFlag,
 * sortByVersionType and addItem re-sort the list later. checkedCount is moved by the checkbox
 * listener, toggleChecked, checkAll and uncheckOne, and isAllChecked compares it with the item
 * count.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import galdevio.android.filesystem.ApkInfo;
import galdevio.android.filesystem.StorageVolumes;

import unnamed.InstalledAppsPage.CheckAllListener;
import unnamed.NotInstallPage.SelectAllListener;

/**
 * List adapter for APK files. listType is 1 on the installed page and 0 on the not-installed page,
 * and only the matching callback field is set.
 */
public final class SdcardApkAdapter extends ArrayAdapter<ApkInfo> {
	private int listType = -1;
	private SelectAllListener notInstalledListener = null;
	private CheckAllListener installedListener = null;
	private Context context;

	/**
	 * Storage root paths cut from the front of each displayed path; the constructors set them from
	 * StorageVolumes.
	 */
	private String internalDir = "";
	private String sdcardDir = "";

	/**
	 * Kept equal to the number of checked items by the methods that flip state; uncheckOne lowers
	 * it without touching any item.
	 */
	private int checkedCount = 0;

	@Override
	public void add(ApkInfo apkInfo) {
		// Routes add through addItem so each insert re-sorts; addItem calls super.add so the call
		// does not come back here.
		addItem(apkInfo);
	}

	public SdcardApkAdapter(Context context, List<ApkInfo> list,
			CheckAllListener callback) {
		super(context, R.layout.appmgr_list_item_app_installed, list);
		// With a null list, only the superclass is set up; the callback, context, listType and
		// both directories keep their defaults.
		if (list != null) {
			installedListener = callback;
			this.context = context;
			listType = 1;
			internalDir = StorageVolumes.getMoveableStorage().getPath();
			sdcardDir = StorageVolumes.getExternalStorage().getPath();
			// Installed page order: largest files first.
			sort(new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo object1, ApkInfo object2) {

					if (object1.getFileSize() > object2.getFileSize()) {
						return -1;
					} else if (object1.getFileSize() < object2.getFileSize()) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}
	}

	public SdcardApkAdapter(Context context, List<ApkInfo> list,
			SelectAllListener callback) {
		super(context, R.layout.appmgr_list_item_app_installed, list);
		if (list != null) {
			notInstalledListener = callback;
			this.context = context;
			listType = 0;
			internalDir = StorageVolumes.getMoveableStorage().getPath();
			sdcardDir = StorageVolumes.getExternalStorage().getPath();
			// Not-installed page order: newest modification time first.
			sort(new Comparator<ApkInfo>() {
				@Override
				public int compare(ApkInfo object1, ApkInfo object2) {

					if (object1.getModifiedTime() > object2.getModifiedTime()) {
						return -1;
					} else if (object1.getModifiedTime() < object2.getModifiedTime()) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}
	}

	public void sortByFlag() {
		// Sorts with VersionTypeComparator, which compares getFlags. sortByVersionType compares
		// getStatus instead.
		sort(new VersionTypeComparator(this));
	}

	public void sortByVersionType(final int flag) {
		sort(new Comparator<ApkInfo>() {
			@Override
			public int compare(ApkInfo object1, ApkInfo object2) {
				// Items with the given status come first, then larger files. If either item is
				// null, the pair counts as equal. With flag 2, a 5 MB item of status 2 sorts ahead
				// of a 9 MB item of status 1.
				if (object1 != null && object2 != null) {
					if ((object1.getStatus() == flag)
							&& (object2.getStatus() != flag)) {
						return -1;
					} else if ((object1.getStatus() != flag)
							&& (object2.getStatus() == flag)) {
						return 1;
					} else if (object1.getFileSize() > object2.getFileSize()) {
						return -1;
					} else if (object1.getFileSize() < object2.getFileSize()) {
						return 1;
					}
				} else {
					return 0;
				}
				return 0;
			}
		});
	}

	public void addItem(ApkInfo apkInfo) {
		super.add(apkInfo);
		// Re-sorts by size on either page, so after an insert a not-installed list is in size
		// order, not newest first.
		sort(new Comparator<ApkInfo>() {
			@Override
			public int compare(ApkInfo object1, ApkInfo object2) {

				if (object1.getFileSize() > object2.getFileSize()) {
					return -1;
				} else if (object1.getFileSize() < object2.getFileSize()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is passed in. The holder is made once per
		// row view and cached with the view's id as the tag key.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.appmgr_list_item_app_installed, parent, false);
		}
		SdcardItemHolder holder = (SdcardItemHolder) convertView
				.getTag(convertView.getId());
		if (holder == null) {
			holder = new SdcardItemHolder(convertView);
			convertView.setTag(convertView.getId(), holder);
		}
		ApkInfo item = getItem(position);
		holder.bind(item);
		return convertView;
	}

	public boolean isAllChecked() {
		if (checkedCount == 0 || getCount() == 0) {
			return false;
		}
		return checkedCount == getCount();
	}
	
	public void checkAll(boolean checked) {
		for (int i = 0, l = getCount(); i < l; i++) {
			getItem(i).setChecked(checked);
		}
		checkedCount = checked ? getCount() : 0;
		notifyDataSetChanged();
	}

	public ApkInfo findByPackage(String packageName) {
		for (int i = 0, l = getCount(); i < l; i++) {
			// Returns the first match in the current order, or null. packageName must not be null,
			// since equals is called on it.
			if (packageName.equals(getItem(i).getPackageName())) {
				return getItem(i);
			}
		}
		return null;
	}

	public List<ApkInfo> findByPackageAndVersion(String packageName,
			int versionCode) {
		// Two passes: gather every APK of the package, then drop those with another version code.
		// The result is empty, not null, when nothing matches.
		List<ApkInfo> eligibleApks = new ArrayList<ApkInfo>();
		for (int i = 0, l = getCount(); i < l; i++) {
			if (packageName.equals(getItem(i).getPackageName())) {
				eligibleApks.add(getItem(i));
			}
		}
		for (Iterator<ApkInfo> it = eligibleApks.iterator(); it.hasNext();) {
			ApkInfo apk = it.next();
			if (apk.getVersionCode() != versionCode) {
				it.remove();
			}
		}
		return eligibleApks;
	}

	public void uncheckOne() {
		// Lowers only the counter; no item changes and no callback or refresh runs.
		checkedCount--;
	}

	private final class SdcardItemHolder {

		private ImageView icon = null;
		private ImageView newFlag = null;
		private TextView nameView = null;
		private TextView versionView = null;
		private TextView pathView = null;
		private TextView flagView = null;
		private TextView sizeView = null;
		private CheckBox checkBox = null;

		public SdcardItemHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.app_icon);
			newFlag = (ImageView) view.findViewById(R.id.new_small);
			nameView = (TextView) view.findViewById(R.id.app_name);
			versionView = (TextView) view.findViewById(R.id.app_version);
			pathView = (TextView) view.findViewById(R.id.app_path);
			flagView = (TextView) view.findViewById(R.id.app_flag);
			sizeView = (TextView) view.findViewById(R.id.app_size);
			checkBox = (CheckBox) view
					.findViewById(R.id.checkbox_app_selected);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					ApkInfo appItem = (ApkInfo) buttonView.getTag();
					// Returning on an unchanged state keeps bind's setChecked from counting the
					// row twice.
					if (appItem.isChecked() == isChecked) {
						return;
					} else {
						appItem.setChecked(isChecked);
					}
					if (isChecked) {
						checkedCount++;
					} else {
						checkedCount--;
					}
					if (listType == 0) {
						notInstalledListener.syncSelectAll();
						notInstalledListener.adjustTotalSize ( isChecked , appItem.getFileSize());
					} else if (listType == 1) {
						installedListener.updateCheckAllState();
						installedListener.onItemCheckChanged ( isChecked, appItem.getFileSize());
					}
				}
			});
		}

		public void bind(ApkInfo apkInfo) {
			icon.setImageDrawable(apkInfo.loadIcon(apkInfo.getPath(),getContext()));
			// The new-file marker exists only on the not-installed page. On a recycled row it is
			// hidden again when the file is not newer than the last visit.
			if (listType == 0) {
				if (NotInstallPage.isNewerThanLastVisit ( apkInfo.getModifiedTime ( ) ) ) {
					newFlag.setVisibility(View.VISIBLE);
				} else if(newFlag.getVisibility() == View.VISIBLE){
					newFlag.setVisibility(View.GONE);
				}
			}
			nameView.setText(apkInfo.getLabel(getContext()));
			String versionName = apkInfo.getVersionName();
			if (versionName != null) {
				// A name already starting with V or v, such as "v2.1", is shown as is; others,
				// such as "2.1", go into the version string resource.
				if (versionName.startsWith("V")
						|| versionName.startsWith("v")) {
					versionView.setText(versionName);
				} else {
					versionView.setText(getContext().getString(
							R.string.appmgr_app_version, versionName));
				}
			} else {
				versionView
						.setText(getContext()
								.getString(R.string.appmgr_app_version_null));
			}
			String path = apkInfo.getPath();
			// Example: with internalDir "/storage/a", the path "/storage/a/Download/x.apk" shows
			// as "Download/x.apk"; the extra 1 drops the separator. A path under neither root is
			// shown whole.
			if (internalDir != null && path.startsWith(internalDir)) {
				path = path.substring(internalDir.length() + 1);
			} else if (sdcardDir != null && path.startsWith(sdcardDir)) {
				path = path.substring(sdcardDir.length() + 1);
			}
			pathView.setText(path);
			if (listType == 0) {
				// Status codes: 1 = newer version, 2 = older version, 3 = damaged
				int resId = -1;
				if (apkInfo.getStatus() == 1) {
					resId = R.string.appmgr_apks_manager_uninstall_new_version;
				} else if (apkInfo.getStatus() == 2) {
					resId = R.string.appmgr_apks_manager_uninstall_old_version;
				} else if (apkInfo.getStatus() == 3) {
					resId = R.string.appmgr_apks_manager_uninstall_damaged_version;
				}
				// Any other status clears the label, so a recycled row does not keep an old one.
				if (resId == -1) {
					flagView.setText("");
				} else {
					flagView.setText(resId);
				}
			}
			sizeView.setText(Formatter.formatFileSize(getContext(),
					apkInfo.getFileSize()));
			// The tag must be set before setChecked, because the listener reads the item from the
			// tag when the state changes.
			checkBox.setTag(apkInfo);
			checkBox.setChecked(apkInfo.isChecked());
		}
	}

	public long getTotalSize() {
		long totalSize = 0;
		for (int i = 0, l = getCount(); i < l; i++) {
			totalSize += getItem(i).getFileSize();
		}
		return totalSize;
	}

	public void toggleChecked(int position) {
		ApkInfo item = getItem(position);
		Log.i("AppMgrSdcardApkAdapter", "setChecked()...position=" + position
				+ "----pkgName=" + item.getPackageName());
		item.setChecked(!item.isChecked());
		if (item.isChecked()) {
			checkedCount++;
		} else {
			checkedCount--;
		}
		// The page's select-all state is refreshed here, but unlike the checkbox path no size
		// change is reported.
		if (listType == 0) {
			notInstalledListener.syncSelectAll();
		} else if (listType == 1) {
			installedListener.updateCheckAllState();
		}

		notifyDataSetChanged();
	}
}

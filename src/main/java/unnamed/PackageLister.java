/*
 * Lists installed packages through the PackageManager and turns them into AppItem models or plain
 * package names. listInstalled is the single query. listFiltered removes the entries the filter
 * accepts, and listEnabled and listDisabled then split the packages by the application's enabled
 * flag. Each public method clears the fetched PackageInfo list after copying what it needs.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PackageLister {
	private Context context;
	private PackageManager packageManager;

	/**
	 * With a null filter, the full installed list comes back unchanged.
	 */
	private List<PackageInfo> listFiltered(Filter<PackageInfo> filter) {
		List<PackageInfo> list = listInstalled();
		if (filter != null) {
			Iterator<PackageInfo> iterator = list.iterator();
			while (iterator.hasNext()) {
				// Packages the filter matches are dropped
				if (filter.test(iterator.next())) {
					iterator.remove();
				}
			}
			((ArrayList<PackageInfo>) list).trimToSize();
		}
		return list;
	}

	private List<PackageInfo> listInstalled() {
		// Flags of 0 request basic package data only, with no activities, permissions or
		// meta-data.
		return packageManager.getInstalledPackages(0);
	}
	
	public final List<AppItem> listDisabled() {
		
		List<PackageInfo> pkgList = listInstalled();
		// Stays null when no package is disabled, so callers get null rather than an empty list.
		List<AppItem> appList = null;
		
		if (pkgList != null) {
			Iterator<PackageInfo> it = pkgList.iterator();
			while (it.hasNext()) {
				PackageInfo pkgInfo = it.next();
				if (!pkgInfo.applicationInfo.enabled) {
					if (appList == null) {
						appList = new ArrayList<AppItem>();
					}
					appList.add(new AppItem(context, pkgInfo));
				}
			}
			pkgList.clear();
			if (appList != null) {
				((ArrayList<AppItem>) appList).trimToSize();
			}
		}
		return appList;
	}

	/**
	 * Unlike listDisabled, this always returns a non-null list, which may be empty.
	 */
	public final List<AppItem> listEnabled(Filter<PackageInfo> filter) {
		
		ArrayList<AppItem> appList = new ArrayList<AppItem>();
		List<PackageInfo> pkgList = listFiltered(filter);
		
		Iterator<PackageInfo> it = pkgList.iterator();
		while (it.hasNext()) {
			PackageInfo pkgInfo = it.next();
			if (pkgInfo.applicationInfo.enabled) {
				appList.add(new AppItem(context, pkgInfo));
			}
		}
		pkgList.clear();
		appList.trimToSize();
		return appList;
	}

	public final List<String> listPackageNames() {
		
		ArrayList<String> packageList = new ArrayList<String>();
		List<PackageInfo> pkgList = listInstalled();
		
		for (PackageInfo pkgInfo : pkgList) {
			packageList.add(pkgInfo.packageName);
		}
		pkgList.clear();
		packageList.trimToSize();
		return packageList;
	}

	public PackageLister(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
	}

}

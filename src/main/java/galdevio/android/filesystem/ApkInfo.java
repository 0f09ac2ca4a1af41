/*
 * Describes one APK file found on storage, pairing its path with the PackageInfo parsed from it,
 * which is null when the archive could not be parsed. Every getter reads that PackageInfo and
 * returns null or 0 without it. Labels come from installed-package data when the package is
 * installed. Otherwise they come from a process-wide cache that builds a Resources over the
 * archive itself, and for unparsed files from the file name. Selection, status and flags are plain
 * mutable state kept for callers.
 */
package galdevio.android.filesystem;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import unnamed.AppDataHelper;
import unnamed.BitmapHelper;
import unnamed.R;

/**
 * 文件系统中的APK文件信息
 */
public final class ApkInfo {

	// 只缓存以下字段
	private static final class ApkInfoCache {

		private static ApkInfoCache instance = new ApkInfoCache();
		public static ApkInfoCache getInstance() {
			return instance;
		}
		
		/**
		 * Keyed by package name only and never cleared, so every ApkInfo of the same package,
		 * whatever its path or version, gets the label and icon built for the first one requested.
		 */
		private HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>(10);
		/**
		 * Builds an entry on first request. An AssetManager over the archive path, with this app's
		 * display metrics and configuration, gives a Resources that resolves the archive's own
		 * resource ids.
		 */
		public final CacheEntry getEntry(Context context, ApkInfo apk) {
			CacheEntry cacheEntry = cache.get(apk.getPackageName());
			if(cacheEntry == null) {
				cacheEntry = new CacheEntry();
				AssetManager apkAssets = new AssetManager();
				apkAssets.addAssetPath(apk.getPath());
				Resources res = context.getResources();
				Resources apkRes = new Resources(
							apkAssets, 
							res.getDisplayMetrics(),
							res.getConfiguration());
				
				// An icon id of 0 means the manifest names none. The icon is then looked up by
				// package name, the same fallback used when the id is missing from the archive.
				if(apk.getIcon() == 0) {
					cacheEntry.icon = AppDataHelper.getInstance(context).getAppIcon(apk.getPackageName());
				} else {
					try {
						Drawable icon = apkRes.getDrawable(apk.getIcon());
						Bitmap bmp = BitmapHelper.drawableToBitmap(icon, context);
						cacheEntry.icon = bmp;
					} catch(Resources.NotFoundException nfexcpt) {
						cacheEntry.icon = AppDataHelper.getInstance(context).getAppIcon(apk.getPackageName());
					}
				}
				// Label order: PackageManager's label for the ApplicationInfo when labelRes is 0,
				// else the archive's string, else ApplicationInfo.name whenever the earlier step
				// left null.
				if(apk.getLabelRes() == 0) {
					PackageManager pm = context.getPackageManager();
					cacheEntry.label = pm.getApplicationLabel(apk.getApplicationInfo());
				} else {
					try {
						cacheEntry.label = apkRes.getText(apk.getLabelRes());
					} catch(Resources.NotFoundException nfexcpt) {
						cacheEntry.label = null;
					} catch (Exception e) {
						cacheEntry.label = null;
					}
				}
				
				if(cacheEntry.label == null) {
					cacheEntry.label = apk.getApplicationInfo().name;
				}
				
				cache.put(apk.getPackageName(), cacheEntry);
			}
			return cacheEntry;
		}
		
	}
	
	private static final class CacheEntry {
		private CharSequence label;
		private Bitmap icon;
	}

	private boolean checked = false;
	
	/** -1: 未加载; 0: 没有; 1: 有 */
	private int resourcesState = -1;
	private int status = 0;
	/**
	 * Starts at 0 and is changed only by markDeleted and markDuplicate, both to 4.
	 */
	private int flags = 0;
	
	/**
	 * Null when the archive could not be parsed; every getter below then returns null or 0.
	 */
	private PackageInfo packageInfo;
	private String path;
	
	protected ApkInfo(String filePath, PackageInfo packageInfo)
	{
		this.path = filePath;
		this.packageInfo = packageInfo;
	}
	
	public final String getVersionName() {
		return packageInfo == null ? null : packageInfo.versionName;
	}
	
	public final int getVersionCode() {
		return packageInfo == null ? 0 : packageInfo.versionCode;
	}
	
	/**
	 * 判断应用下的资源是否存在，如果不存在，不能使用label属性和icon属性
	 */
	private boolean hasResources(Context context) {
		// The lookup runs once per object, so a later install or removal of the package is not
		// seen.
		if(resourcesState == -1) {
			try {
				context.getPackageManager().getResourcesForApplication(getPackageName());
				resourcesState = 1;
			} catch (PackageManager.NameNotFoundException e) {
				resourcesState = 0;
			}
		}
		return resourcesState == 1;
	}
	
	public final CharSequence getLabel(Context context) {
		CharSequence seq;
			// Installed packages take their label from AppDataHelper. Unparsed archives use the
			// file name without its ".apk"/".APK" extension.
			if(hasResources(context)) {
				seq = AppDataHelper.getInstance(context).getAppLabel(getPackageName());
			} else {
				if(packageInfo == null) {
					if(path == null) {
						return path;
					}
					// Example: "/sdcard/Download/game.apk" splits to "", "sdcard", "Download",
					// "game.apk", and the last part is the file name.
					String[] subs = path.split("\\/");
					final int len = subs.length;
					// A path made only of slashes splits to an empty array, so the last element is
					// read only when one exists.
					if(len >= 1) {
						String fs = subs[len - 1];
						// Needs more than the four extension characters: "game.apk" gives "game",
						// while a file named just ".apk" or ending in ".Apk" falls through and is
						// shown whole.
						if(fs.length() > 4 &&
								(fs.endsWith(".apk") || fs.endsWith(".APK"))) {
							seq = fs.subSequence(0, fs.length() - 4);
							return seq;
						}
					}
					// Any other name is shown whole.
					return new File(path).getName();
				}
				// This is reached only when package info exists.
				CacheEntry entry = ApkInfoCache.getInstance().getEntry(context, this);
				seq = entry.label;
			}
		return seq;
	}
	
	public final ApplicationInfo getApplicationInfo() {
		return packageInfo == null ? null : packageInfo.applicationInfo;
	}
	
	public final int getIcon() {
		return packageInfo == null ? 0 : packageInfo.applicationInfo.icon;
	}
	
	public final int getLabelRes() {
		return packageInfo == null ? 0 : packageInfo.applicationInfo.labelRes;
	}
	
	public final String getPackageName() {
		return packageInfo == null ? null : packageInfo.packageName;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final long getSize() {
		return getFileSize();
	}

	public final long getFileSize() {
		// File.length gives 0 when the file no longer exists.
		return new File(path).length();
	}
	/**
	 * 设置APK安装文件是否被用户勾选
	 */
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public final boolean isChecked() {
		return checked;
	}
	
	/**
	 * APK修改时间，当从SDCard上找到一个文件并得出APK的属性时，文件可能已经被删除。
	 * 如果文件没有被删除，返回最后修改时间的毫秒数，否则返回0
	 */
	public final long getModifiedTime() {
		File apkFile = new File(path);
		Date date = null;
		if(apkFile.exists()) {
			date = new Date(apkFile.lastModified());
		}
		return date == null ? 0 : date.getTime();
	}
	
	public final int getStatus() {
		return status;
	}
	
	public final void setStatus(int status) {
		this.status = status;
	}
	
	public final int getFlags() {
		return flags;
	}

	public final int getFlag() {
		return flags;
	}
	
	public final void markDeleted() {
		// markDuplicate sets the same value, so both cases read back as 4.
		flags = 4;
	}
	
	/** Marks a copy of the same package and version as another APK found. */
	public final void markDuplicate() {
		markDeleted();
	}

	/**
	 * 从给定的APK文件中加载图标
	 */
	public final Drawable loadIcon(String apkFile, Context context) {
		// Reads the apkFile argument rather than path, parsing the manifest again with
		// PackageParser and resolving the icon id through a Resources built over that archive. An
		// unparsed APK gets the bundled default icon; an icon id of 0 or any exception gives null.
		Drawable adjusted = null;
		try {
			if(packageInfo == null) {
				adjusted = context.getResources().getDrawable(R.drawable.store_app_default_icon);
			} else {
				PackageParser packageParser = new PackageParser();
						DisplayMetrics metrics = new DisplayMetrics();
						metrics.setToDefaults();
						final File sourceFile = new File(apkFile);
						PackageParser.Package mPkgInfo = packageParser.parsePackage(sourceFile, 0);
						final ApplicationInfo info = mPkgInfo.applicationInfo;
						
						Resources pRes = context.getResources();
						AssetManager assmgr = new AssetManager();
						assmgr.addAssetPath(apkFile);
						Resources res = new Resources(assmgr, pRes.getDisplayMetrics(), pRes.getConfiguration());
						if(info.icon != 0) {
							adjusted = res.getDrawable(info.icon);
						}
			}
		} catch (Exception e) {
			adjusted = null;
		}
		return adjusted;
	}
	
}

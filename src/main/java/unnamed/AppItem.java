/*
 * Wraps one installed package's PackageInfo as a list-row model. The constructor copies the source
 * path, package name, version and flags, and derives the system flag from those flags. Size,
 * label, whitelist state and the unmovable check are worked out on first request and kept in
 * fields, so later calls skip the file system and helper lookups. A checked flag holds the row's
 * selection state.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.util.List;

public final class AppItem {
	
	private String     sourceDir;
	private boolean    checked = false;
	private boolean    ignored = false;
	private boolean    system;
	private int        flags;
	private Context    context;
	/**
	 * -1 means the size has not been read yet, and getSize replaces it on its first call.
	 */
	private long       cacheSize = -1L;
	private String     packageName;
	private String     versionName;
	private String     token = null;
	private String     label = null;
	
	private String     channel = null;
	private List<String> whiteList = null;
	private boolean whitelisted = false;
	
	private boolean    visible = true;
	private boolean    busy = false;
	/**
	 * Stays true until isUnmovable has asked AppInstallHelper once, after which unmovableCached
	 * holds that answer.
	 */
	private boolean    unmovablePending = true;
	private boolean    unmovableCached = false;
	private ApplicationInfo appInfo;

	public AppItem(Context context, PackageInfo pkgInfo) {

		system        = false;
		this.context   = context;
		sourceDir     = pkgInfo.applicationInfo.sourceDir;
		packageName   = pkgInfo.packageName;
		versionName   = pkgInfo.versionName;
		flags         = pkgInfo.applicationInfo.flags;
		appInfo       = pkgInfo.applicationInfo;

		// An updated system app carries FLAG_UPDATED_SYSTEM_APP, so either flag marks the item as
		// a system app.
		if ((flags & (ApplicationInfo.FLAG_SYSTEM)) != 0 ||
			(flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {

			system = true;
		}
		ignored = false;
	}

	public final void setChecked(boolean isChecked) {

		Log.d("checkitem", packageName);
		checked = isChecked;
	}

	public final String getSourceDir() {
		return sourceDir;
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void toggleChecked() {
		checked = !checked;
	}

	public final boolean isSystem() {
		return system;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final long getSize() {

		// A missing APK makes File.length return 0, and that 0 is cached as well, because only -1
		// triggers a read.
		if (cacheSize == -1L) {
			File apkFile = new File(sourceDir);
			cacheSize = apkFile.length();
		}
		return cacheSize;
	}

	public final String getLabel() {
		
		if (label == null) {
			label = AppDataHelper.getInstance(context).getLabel(packageName);
			// Collapses any run of whitespace, including newlines, to one space and trims the
			// ends, so "  My\n  App " becomes "My App".
			label = label.replaceAll("\\s+", " ").trim();
		}
		return label;
	}
	public final String getToken() {
		return token;
	}
	public final void setToken(String token) {
		this.token = token;
	}

	public final boolean isWhitelisted() {
		
		// The whitelist is loaded once per item, but the channel entry is looked up again on every
		// call.
		if (whiteList == null) {
			whiteList = WhiteListLoader.loadWhiteList(context);
		}
		channel = WhiteListLoader.getWhiteListEntry(context, packageName);
		// A null or empty list leaves whitelisted at its previous value, which is false on the
		// first call.
		if (whiteList != null && !whiteList.isEmpty()) {
			whitelisted = whiteList.contains(channel);
		}
		return whitelisted;
	}

	public final Drawable getIcon(Context context) {
		// Builds a new drawable from the helper's bitmap on every call, using the resources of the
		// context passed in.
		return new BitmapDrawable(context.getResources(), AppDataHelper.getInstance(context).getIcon(packageName));
	}

	public final String getSizeText(Context context) {
		return Formatter.formatFileSize(context, getSize());
	}

	/**
	 * This flag is set when the package is installed on external storage.
	 */
	public final boolean isExpandable() {
		return (flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	public final boolean isUnmovable() {
		if (unmovablePending) {
			unmovableCached = AppInstallHelper.isUnmovable(appInfo);
			unmovablePending = false;
		}
		return unmovableCached;
	}

}

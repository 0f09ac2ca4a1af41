/*
 * Wraps the package queries and changes used by OptimizerService: reading labels and flags through
 * PackageManager, counting the key intent categories a package has receivers for, disabling a
 * package's boot-completed receivers and moving packages through a custom system service, and
 * enabling packages through a shell command. Each call looks up its service from the stored
 * context, and failures are printed and turned into a default result rather than thrown.
 */
package com.lenovo.optimizer.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.intentmanager.IntentGroupItem;
import com.lenovo.optimizer.intentmanager.IntentGroupLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.OptimizerException;
import unnamed.PackageCleaner;
import unnamed.IPackageMoveObserver;
import unnamed.ShellCommand;
import unnamed.ShellTerminal;

public final class PackageUtil {
	private Context context;
	private String tag = "Util";

	public PackageUtil(Context context) {
		this.context= context;
	}

	private String lastPackage = null;
	private String lastLabel = null;
	private String lastError = null;

	/**
	 * Returns null for a null name or for a package that is not installed.
	 */
	public final String getAppLabel(String pkgName) {
		if (pkgName == null)
			return null;

		String val = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);
			val = pm.getApplicationLabel(appInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Counts categories, not receivers: each name in R.array.key_intents adds at most 1, so a
	 * package with receivers in 2 of 5 categories returns 2.
	 */
	public final int countMatchingIntents(String pkgName) {
		int matchingIntents = 0;

		IntentGroupLoader intentGroupLoader = new IntentGroupLoader(
				context, pkgName);

		String[] ar = context.getResources().getStringArray(
				R.array.key_intents);
		IntentGroupItem intentGroupItem = null;

		for (String category : ar) {
			intentGroupItem = new IntentGroupItem(context, pkgName,
					category);
			if (intentGroupItem.hasReceivers()) {
				matchingIntents++;
			}
		}
		return matchingIntents;
	}

	/**
	 * Returns true when there is nothing to disable, either a null name or no matching receivers,
	 * and false as soon as setComponentState throws, leaving the receivers after the failing one
	 * enabled.
	 */
	public final boolean disableReceivers(String pkgName) {
		boolean result = true;

		PackageCleaner mPm = (PackageCleaner) context
				.getApplicationContext().getSystemService(
						"galdevio_package");

		List<ResolveInfo> list = null;

		if (pkgName != null) {
			Intent[] intents = { new Intent(Intent.ACTION_BOOT_COMPLETED) };

			list = getMatchingReceivers(context, intents, pkgName);
		}

		if (list != null) {
			try {
				for (ResolveInfo ri : list) {
					ComponentName cmpName = new ComponentName(
							ri.activityInfo.packageName, ri.activityInfo.name);

					mPm.setComponentState(cmpName,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				}

			} catch (OptimizerException e) {
				// if exception occur
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns null rather than an empty list when no receiver of pkgName matches, which callers
	 * must check; receivers of two hard-coded packages are skipped even when one of them is
	 * pkgName.
	 */
	private List<ResolveInfo> getMatchingReceivers(Context context,
			Intent[] intents, String pkgName) {
		List<ResolveInfo> list = null;

		PackageManager pm = context.getPackageManager();

		for (int i = 0; i < intents.length; i++) {
			List<ResolveInfo> receivers = pm
					.queryBroadcastReceivers(intents[i],
							PackageManager.GET_INTENT_FILTERS);

			for (ResolveInfo info : receivers) {
				String pkg = info.activityInfo.applicationInfo.packageName;
				if (pkg.equals("com.lenovo.safecenter")) {
					continue;
				}
				if (pkg.equals("com.lenovo.leos.appstore")) {
					continue;
				}
				if (pkg.equals(pkgName)) {
					if (list == null) {
						list = new ArrayList<ResolveInfo>();
					}
					list.add(info);
				}
			}
		}
		return list;
	}

	/**
	 * Returns true only for an installed, non-system app not already on external storage whose
	 * install location is preferExternal or auto; an internalOnly app or an unknown package gives
	 * false.
	 */
	public final boolean isThirdPartyApp(String pkgName) {
		boolean result = false;

		final PackageManager mPm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = mPm.getApplicationInfo(pkgName,
					PackageManager.GET_META_DATA);

			if (!((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0)) {
				result = false;
			} else if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
				result = false;
			} else if ((ai.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL)
					|| (ai.installLocation == PackageInfo.INSTALL_LOCATION_AUTO)) {
				result = true;
			} else {
				result = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Always returns true; a failure raised by the move call is only printed, and otherwise the
	 * result arrives later through observer.
	 */
	public final boolean movePackage(String pkgName,
			IPackageMoveObserver.Stub observer) {
		Logger.logDebug("movePackage", "begin move=" + pkgName);
		PackageCleaner mPm = (PackageCleaner) context
				.getApplicationContext().getSystemService(
						"galdevio_package");

		try {
			mPm.movePackage(pkgName, observer, 2);
		} catch (OptimizerException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * A null name or an unknown package returns false, so it is treated as enabled.
	 */
	public final boolean isDisabled(String pkgName) {
		boolean disabled = false;

		if (pkgName != null) {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = null;
			try {
				ai = pm.getApplicationInfo(pkgName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			disabled = !ai.enabled;
		}

		return disabled;
	}

	public final void enablePackage(String pkgName) {
		ShellTerminal terminal = (ShellTerminal) context
				.getApplicationContext().getSystemService(
						"galdevio_root");
		ShellCommand command = new ShellCommand(terminal.getShell());
		try {
			// Runs through the shell taken from the custom root service; an IOException is only
			// printed, so callers cannot tell whether the package was enabled.
			command.addCommands(new String[] { "pm enable ", pkgName })
					.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Runs package maintenance driven by start intents: onStartCommand dispatches on the action to
 * handle a new package, disable boot receivers of pending packages, move pending packages one at a
 * time, or enable USB mass storage through reflection. PackageUtil is created lazily and reused
 * for the service's lifetime. Package moves form a chain: each move reports back through
 * MoveObserver, which records the outcome and calls movePendingPackage again until NotifyManager
 * has no pending package, and then the result is shown. Binding returns a plain Binder with no
 * custom transactions.
 */
package com.lenovo.optimizer.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.util.Log;

import com.galdevio.ui.DisabledServiceManager;
import com.galdevio.ui.NotifyManager;
import com.lenovo.optimizer.intentmanager.IntentConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.IPackageMoveObserver;

/**
 * <p>
 * This service handles package events, disables auto-run receivers and moves
 * pending packages to external storage
 */

public class OptimizerService extends Service {
	/**
	 * Created on first use by getUtil and read only through it.
	 */
	private PackageUtil util = null;

	/**
	 * One observer is shared by every move, so all move results arrive in the same callback.
	 */
	private MoveObserver moveObserver = new MoveObserver();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private final IBinder binder = new Binder() {
		@Override
		protected final boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			return super.onTransact(code, data, reply, flags);
		}
	};

	private final class MoveObserver extends
			IPackageMoveObserver.Stub {

		@Override
		public final void packageMoved(String packageName, int resultCode)
				throws RemoteException {
			NotifyManager nm = NotifyManager.getInstance(OptimizerService.this);

			// Any result code other than 1 is recorded as a success.
			if (resultCode != 1) {
				Logger.logDebug("OptimizerService", "package move succeed="
						+ packageName);
				nm.markPackage(2, packageName, 2);
			} else {
				Logger.logDebug("OptimizerService", "package move failed="
						+ packageName);
				nm.markPackage(2, packageName, 1);
			}

			// Starting the next move from this callback keeps moves strictly sequential; once
			// nothing is pending, movePendingPackage shows the result instead.
			movePendingPackage();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Because START_NOT_STICKY is returned, the system does not restart the service with a
		// null intent after killing it, so intent here comes from an explicit start request.
		String act = intent.getAction();
		if (act != null) {
			Log.d("OptimizerService", act);
			if ("com.lenovo.optimizer.intent.PACKAGE_ADDED_ACTION".equals(act)) {
				String pkgName = intent
						.getStringExtra("packageName");

				List<String> twoType = DisabledServiceManager.getInstance(
						OptimizerService.this).getTwoTypePackages();
				List<String> threeType = DisabledServiceManager.getInstance(
						OptimizerService.this).getThreeTypePackages();
				List<String> allowedPackages = new ArrayList<String>();
				allowedPackages.add(IntentConfig
						.getLauncherPackage(OptimizerService.this));
				allowedPackages.add(OptimizerService.this.getPackageName());
				List<String> userApps = IntentConfig
						.getAllowedPackages(OptimizerService.this);
				// A package is flagged for auto-run only when it is in neither
				// DisabledServiceManager list, is not the launcher or this app, is listed by
				// IntentConfig.getAllowedPackages, and has receivers in at least one key intent
				// category; a null list counts as not containing it.
				if (((twoType == null) || !twoType.contains(pkgName))
						&& ((threeType == null) || !threeType.contains(pkgName))) {
					if ((!allowedPackages.contains(pkgName) && (userApps != null) && userApps
							.contains(pkgName))
							&& (getUtil().countMatchingIntents(pkgName) > 0)) {
						NotifyManager nm = NotifyManager
								.getInstance(OptimizerService.this);
						nm.markPackage(1, pkgName);
						nm.notifyUser(1);
					}
				}

				// check if the package can be moved to external storage
				if (getUtil().isThirdPartyApp(pkgName)) {
					NotifyManager nm = NotifyManager
							.getInstance(OptimizerService.this);
					nm.markPackage(2, pkgName);
					nm.notifyUser(2);
				}

				// re-enable the package in case it was disabled
				if (getUtil().isDisabled(pkgName)) {
					getUtil().enablePackage(pkgName);
				}
			}

			if ("optimizer.intent.autorun_disable".equals(act)) {

				Log.d("OptimizerService",
						"INTENT_AUTORUN_DISABLE_ACTION");

				disableAutoRun();
			}

			if ("optimizer.intent.apk_move".equals(act)) {
				Log.d("OptimizerService", "INTENT_APK_MOVE_ACTION");
				movePendingPackage();
			}
			
			if("optimizer.intent.pc_plugin".equals(act)){
				Log.d("OptimizerService", "mStorageManager.enableUsbMassStorage()");   
				
				StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
				  
				Class<StorageManager> cls = StorageManager.class;  
				Method method = null;
				try {
					// enableUsbMassStorage is looked up by reflection with no parameters; any
					// lookup or invoke failure is only printed, so the start command still
					// completes.
					method = cls.getDeclaredMethod("enableUsbMassStorage", null);
					method.setAccessible(true);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}  
				
				// the hidden method may be missing on this platform
				if (method != null) {
					try {
						method.invoke(mStorageManager, null);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				
			}
		}

		return START_NOT_STICKY;
	}

	private void disableAutoRun() {
		NotifyManager nm = NotifyManager.getInstance(OptimizerService.this);

		Log.d("OptimizerService", "disableAutoRun");
		List<String> packages = NotifyManager.getInstance(
				OptimizerService.this).getPendingPackages();

		// A null or empty pending list returns early, so showResult is not called in that case.
		if ((packages == null) || (packages.size() == 0))
			return;
		for (String pkgName : packages) {
			getUtil().disableReceivers(pkgName);
			nm.markPackage(1, pkgName, 1);
		}

		// after all the pending packages processed, show the result
		nm.showResult(1);
	}

	/**
	 * Also called from MoveObserver, so each finished move triggers the next one; the action
	 * handler only needs to start the first.
	 */
	public final void movePendingPackage() {
		NotifyManager nm = NotifyManager.getInstance(OptimizerService.this);
		String pendingPackage = nm.getPendingPackage();
		if (pendingPackage == null) {
			nm.showResult(2);
		} else {
			getUtil().movePackage(pendingPackage, moveObserver);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private PackageUtil getUtil() {
		if (util == null) {
			util = new PackageUtil(OptimizerService.this);
		}

		return util;
	}

}

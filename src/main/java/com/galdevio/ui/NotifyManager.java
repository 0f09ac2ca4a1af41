/*
 * Keeps, for each offer type, a preference file that maps package names to a status. markPackage
 * writes entries, and withStatus filters them by status. notifyUser posts an offer notice that
 * counts the pending packages and starts OptimizerService with the type's action when tapped.
 * showResult counts the done and failed packages, posts a notice under the same id so it replaces
 * the offer, and then wipes the type's file. Valid types are 1 and 2, because both ACTIONS and the
 * string choice are indexed by type.
 */
package com.galdevio.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.background.OptimizerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The newly installed apps the background service offers to handle, per type: 1 stop their
 * auto-start, 2 move them to the SD card. Each package is pending (0) until marked done (1) or
 * failed (2); the lists are kept in preferences, as the user answers a notice later. A notice's tap
 * starts OptimizerService with the type's action; the result notice replaces it.
 */
public final class NotifyManager {

	/**
	 * Indexed by type; slot 0 is unused, and a type above 2 would throw here in notifyUser.
	 */
	private static final String[] ACTIONS = { null, "optimizer.intent.autorun_disable", "optimizer.intent.apk_move" };
	private final Context context;

	private NotifyManager(Context context) {
		// The application context is kept rather than the caller's context.
		this.context = context.getApplicationContext();
	}

	/** Its state is all in the preferences, so every caller may have an instance of its own. */
	public static NotifyManager getInstance(Context context) {
		return new NotifyManager(context);
	}

	private SharedPreferences packages(int type) {
		// For example, type 2 uses the file "notify_packages_2", whose keys are package names and
		// whose values are statuses.
		return context.getSharedPreferences("notify_packages_" + type, Context.MODE_PRIVATE);
	}

	public final void markPackage(int type, String pkg) {
		// A new package starts as pending (status 0).
		markPackage(type, pkg, 0);
	}

	public final void markPackage(int type, String pkg, int status) {
		// commit writes at once; marking a package again overwrites its old status.
		packages(type).edit().putInt(pkg, status).commit();
	}

	private List<String> withStatus(int type, int status) {
		List<String> list = new ArrayList<String>();
		// Values are compared as Integer objects, so entries stored with any other value type are
		// never matched.
		for (Map.Entry<String, ?> entry : packages(type).getAll().entrySet())
			if (Integer.valueOf(status).equals(entry.getValue()))
				list.add(entry.getKey());
		return list;
	}

	/** The apps whose auto-start is still to be stopped. */
	public final List<String> getPendingPackages() {
		return withStatus(1, 0);
	}

	/** The next app still to be moved, or null. */
	public final String getPendingPackage() {
		List<String> pending = withStatus(2, 0);
		// The first pending entry in the order of the map returned by getAll; it is null when
		// nothing is pending.
		return pending.isEmpty() ? null : pending.get(0);
	}

	public final void notifyUser(int type) {
		int count = withStatus(type, 0).size();
		// Type 1 gets the auto-start text and every other type the move text, each filled with the
		// pending count.
		String text = context.getString(type == 1 ? R.string.notify_autorun_offer : R.string.notify_move_offer, count);
		Intent action = new Intent(ACTIONS[type]).setClass(context, OptimizerService.class);
		// Using the type as request code keeps the two types' PendingIntents apart;
		// FLAG_UPDATE_CURRENT refreshes an existing one.
		show(type, text, PendingIntent.getService(context, type, action, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/** Tells how the type's apps came out and forgets them. */
	public final void showResult(int type) {
		int done = withStatus(type, 1).size();
		int failed = withStatus(type, 2).size();
		String text = context.getString(type == 1 ? R.string.notify_autorun_result : R.string.notify_move_result, done, failed);
		show(type, text, null);
		// Clears every entry, including packages still pending, so the next offer starts from an
		// empty list.
		packages(type).edit().clear().commit();
	}

	private void show(int type, String text, PendingIntent action) {
		Notification notice = new NotificationHelper(context).buildNotification(context.getString(R.string.app_name), text);
		// A null intent, as showResult passes, leaves the result notice with no tap action.
		notice.contentIntent = action;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(type, notice);
	}
}

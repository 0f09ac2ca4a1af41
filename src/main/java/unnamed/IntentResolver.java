/*
 * Finds the activities that can handle one intent, does so only once, and caches the result. Every
 * getter except getIntent calls resolve. resolve queries the matching activities and the system's
 * preferred one, both with MATCH_DEFAULT_ONLY. It drops negative-priority entries while more than
 * one entry remains, and keeps the preferred match only if that match survived in the filtered
 * list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class IntentResolver {
	
	private Context           context;
	private Intent            intent;
	private boolean           resolved = false;
	private List<String> packageNames;
	/**
	 * Set only when the system's resolved activity is also in the filtered list, otherwise null.
	 */
	private ResolveInfo       defaultResolveInfo  = null;
	private List<ResolveInfo> activities        = null;

	public IntentResolver(Context context, Intent intent) {
		this.context = context;
		this.intent  = intent;
	}

	public final ResolveInfo getResolveInfo() {
		resolve();
		return defaultResolveInfo;
	}

	public final List<ResolveInfo> getActivities() {
		resolve();
		return activities;
	}

	public final Intent getIntent() {
		return intent;
	}

	public final boolean hasDefault() {
		resolve();
		return (defaultResolveInfo != null);
	}

	private void resolve() {
		if (!resolved) {
			PackageManager packageManager = context.getPackageManager();
			activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			ResolveInfo defaultInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String activityPackage;
			if (activities != null) {
				if (activities.isEmpty()) {
					// An empty query result is stored as null, so getActivities returns null
					// rather than an empty list.
					activities = null;
				} else {
					if (packageNames == null) {
						packageNames = new ArrayList<String>();
					}
					Iterator<ResolveInfo> iterator = activities.iterator();
					while (iterator.hasNext()) {
						ResolveInfo info = iterator.next();
						// size() shrinks as entries are removed, so with two negative-priority
						// entries the first is dropped and the second is kept.
						if ((info.priority < 0) && (activities.size() > 1)) {
							// Remove low priority activities if at least one other activity remains
							iterator.remove();
							continue;
						}
						activityPackage = info.activityInfo.packageName;
						packageNames.add(activityPackage);
						// Both the package and the class name must match, because one package can
						// offer several handling activities.
						if (activityPackage.equals(defaultInfo.activityInfo.packageName) &&
							info.activityInfo.name.equals(defaultInfo.activityInfo.name)) {
							defaultResolveInfo = defaultInfo;
						}
					}
				}
			}
			// resolved is set even when nothing matched, so later calls reuse the empty result.
			resolved = true;
		}
	}
}

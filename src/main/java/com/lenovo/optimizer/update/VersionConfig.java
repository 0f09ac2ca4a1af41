/*
 * Keeps string values in the private preferences file versionconfig. getValue returns an empty
 * string for an absent key, and putValue writes with commit, which blocks until the value is
 * stored.
 */
package com.lenovo.optimizer.update;

import android.content.Context;
import android.content.SharedPreferences;

public final class VersionConfig {

	public static String getValue(String key, Context context) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("versionconfig", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, "");
	}
	
	public static void putValue(String key, String value, Context context) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("versionconfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
}

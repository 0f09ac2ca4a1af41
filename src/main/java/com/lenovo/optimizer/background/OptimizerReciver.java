/*
 * Turns package and battery broadcasts into service requests: a newly added package is forwarded
 * to OptimizerService with its name as the packageName extra, a removed package is only logged,
 * and a battery change that reports USB power starts the service with the pc_plugin action.
 */
package com.lenovo.optimizer.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Receiver class for the optimizer
 */

public class OptimizerReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String act = intent.getAction();
		Log.d("OptimizerReciver-----", "act +++++++++: " + act);
		
		if (act != null) {

			if (Intent.ACTION_PACKAGE_ADDED.equals(act)) {
				// The data string has the form "package:<name>", so dropping its first 8
				// characters turns "package:com.example.app" into "com.example.app".
				String pkgName = intent.getDataString().substring(8);
				Log.d("OptimizerReciver-----",
						"ACTION_PACKAGE_ADDED : " + pkgName);
				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.lenovo.optimizer.intent.PACKAGE_ADDED_ACTION");
				serviceIntent.setClass(context, OptimizerService.class);
				serviceIntent.putExtra("packageName", pkgName);
				context.startService(serviceIntent);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(act)) {
				String pkgName = intent.getDataString().substring(8);
				Log.d("OptimizerReciver-----",
						"ACTION_PACKAGE_REMOVED : " + pkgName);
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(act)) {

				Log.d("OptimizerReciver-----",
						"ACTION_BATTERY_CHANGED ");

				// A missing plug extra defaults to 0, which matches neither USB nor AC, so nothing
				// beyond the first log line happens.
				int type = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				if (type == BatteryManager.BATTERY_PLUGGED_USB) {
					Log.d("OptimizerReciver-----", "PC plugin ");
				} else if (type == BatteryManager.BATTERY_PLUGGED_AC) {
					Log.d("OptimizerReciver-----", "AC plugin ");
				}
				
				// USB mass storage only while plugged into a PC
				if (type == BatteryManager.BATTERY_PLUGGED_USB) {
					Intent serviceIntent = new Intent();
					serviceIntent.setAction("optimizer.intent.pc_plugin");
					serviceIntent.setClass(context, OptimizerService.class);
					context.startService(serviceIntent);
				}

			}

		}

	}

}

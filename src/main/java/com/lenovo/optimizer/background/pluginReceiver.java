/*
 * Starts OptimizerService with the pc_plugin action for every broadcast it receives, without
 * checking the action or any extra, so USB mass storage is requested whenever it fires.
 */
package com.lenovo.optimizer.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class pluginReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("pluginReceiver", "--------------------receiver intent="
				+ intent);
		Log.d("pluginReceiver", "ACTION_BATTERY_CHANGED ");
		Intent mIntent = new Intent();
		mIntent.setAction("optimizer.intent.pc_plugin");
		mIntent.setClass(context, OptimizerService.class);
		context.startService(mIntent);
	}
}

/*
 * A broadcast receiver whose onReceive returns at once without acting on the intent.
 */
package com.lenovo.optimizer.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

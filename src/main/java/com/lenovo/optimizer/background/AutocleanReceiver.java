/*
 * Receives broadcasts, stores the delivering context and logs any non-null action, while its
 * handler, on a message whose what is 0, starts OptimizerService with the autoclean action using
 * that stored context.
 */
package com.lenovo.optimizer.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AutocleanReceiver extends BroadcastReceiver {

	private Context context;

	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent optimizerService;

			switch (msg.what) {
			case 0:
				optimizerService = new Intent();

				optimizerService
						.setAction("com.lenovo.optimizer.intent.autoclean");
				optimizerService.setClass(context, OptimizerService.class);

				context.startService(optimizerService);
				break;

			default:
				break;
			}

		}

	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// The handler reads this field when it starts the service, so it must be set before any
		// message is handled.
		this.context = context;

		String intentAction = intent.getAction();
		
		if(intentAction == null) {
			return;
		}

		Log.d("AutocleanReceiver", "AutocleanReceiver intentAction="+intentAction);
	}

}

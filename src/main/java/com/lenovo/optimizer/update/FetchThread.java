/*
 * Runs one fetch for DownRemanetFilesService off the main thread and holds sLock throughout. It
 * clears the service's lists, calls requestUpdate, and logs the parsed records; for the update
 * action it posts the code to the service's handler as message 1.
 */
package com.lenovo.optimizer.update;

import android.os.Message;
import android.util.Log;

import unnamed.AppRecord;

final class FetchThread extends Thread {

	final DownRemanetFilesService owner;
	final String action;
	
	FetchThread(final DownRemanetFilesService service, final String action) {
		this.owner = service;
		this.action = action;
	}

	public final void run() {
		synchronized (DownRemanetFilesService.sLock) {
		try {
				owner.expiredList = null;
				owner.lastInList = null;
			final int updateMsg = owner.requestUpdate(owner);

			// Both lists are non-null only after parseResponse ran, so records are logged only for
			// a parsed reply.
			if((owner.lastInList==null)||(owner.expiredList==null))
			{

			}
			else {
				for (AppRecord appRecord : owner.lastInList) {
					Log.i("jdoe-downRemanet", appRecord.getLabel()+"===" + appRecord.getPath() + "==" +appRecord.getPackageName());
				}
				for (AppRecord appRecord : owner.expiredList) {
					Log.i("jdoe-downRemanet", appRecord.getLabel()+"===" + appRecord.getPath() + "==" +appRecord.getPackageName());
				}
			}
				if (action.equals("update")) {
					final Message message = new Message();
					message.what = 1;
					message.getData().putInt("result", updateMsg);
					owner.handler.sendMessage(message);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

package com.lenovo.optimizer.update;

import android.util.Log;

import com.lenovo.lps.sus.SUS;

final class InstallThread extends Thread {

	final SusUpdater updater;

	InstallThread(final SusUpdater updater) {
		this.updater = updater;
	}

	public final void run() {

		String apkpath = "/data/data/com.lenovo.optimizer/" + "cache" + "/"
				+ updater.fileName;
		SusUpdater.InstallObserver observer = updater.new InstallObserver();

		Log.d("SusUpdate", "install app=" + apkpath);

		SUS.installApp(updater.context, apkpath);

		SusUpdater.sus.finish();

	}

}

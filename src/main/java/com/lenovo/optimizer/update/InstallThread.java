/*
 * Installs the downloaded package on its own thread: it gives the cache-directory path of the
 * static fileName and an InstallObserver to SUS.installApp, then finishes the shared SUS object.
 */
package com.lenovo.optimizer.update;

import android.util.Log;

import com.lenovo.lps.sus.SUS;

final class InstallThread extends Thread {

	final SusUpdater updater;

	InstallThread(final SusUpdater updater) {
		this.updater = updater;
	}

	public final void run() {

		String apkpath = updater.context.getCacheDir() + "/"
				+ updater.fileName;
		SusUpdater.InstallObserver observer = updater.new InstallObserver();

		Log.d("SusUpdate", "install app=" + apkpath);

		SUS.installApp(updater.context, apkpath, observer);

		SusUpdater.sus.finish();

	}

}

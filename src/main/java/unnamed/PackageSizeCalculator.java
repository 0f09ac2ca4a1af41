/*
 * Collects per-package cache sizes through the platform's package-stats observer callback and
 * reports them to a CacheSizeListener. calculateAll lists package names on a background AsyncTask.
 * In onPostExecute it sets the shared observer's expected count, then requests stats for every
 * package. Each callback reports a positive cache size through onItem. When the completed count
 * reaches the expected count, a message to the handler calls onFinished. calculateFor queries one
 * package with its own observer, which reports even a zero size and finishes after that single
 * result. The last non-null listener is kept and reused when a later call passes null.
 */
package unnamed;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import java.util.List;

public final class PackageSizeCalculator {

	private PackageNamesTask packageTask = null;
	private CacheSizeListener listener = null;

	private StatsObserver observer = new StatsObserver(false);

	private Context context;
	
	/**
	 * The handler is created with the no-argument constructor, so it is bound to the constructing
	 * thread's looper, and onFinished runs there.
	 */
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
	
			if (msg.what == 0) {
				listener.onFinished();
			}
		}
	};
	
	public PackageSizeCalculator(Context context) {
		this.context = context;
	}
	
	public final void calculateAll(CacheSizeListener listener) {
 
		// With both listeners null nothing starts, and a null argument reuses the stored listener.
		if (listener != null || this.listener != null) {
			if (listener != null) {
				PackageSizeCalculator.this.listener = listener;
			}
			// An AsyncTask runs only once, so each scan starts a new one.
			packageTask = new PackageNamesTask();
			packageTask.execute();
		}
	}
	
	public final void calculateFor(CacheSizeListener listener, String packageName) {
		
		if ((listener != null || this.listener != null) && packageName != null) {
			if (listener != null) {
				PackageSizeCalculator.this.listener = listener;
			}
			PackageManager packageManager = context.getPackageManager();
			// Its own observer, so a full scan still running counts and filters its results apart.
			packageManager.getPackageSizeInfo(packageName, new StatsObserver(true));
		}
	}
	
	private final class StatsObserver extends IPackageStatsObserver.Stub {
		/**
		 * Set before any request goes out; completedCount reaching this value marks the end of a
		 * full scan.
		 */
		private int expectedCount  = 0;
		private int completedCount = 0;
		private final boolean single;

		StatsObserver(boolean single) {
			this.single = single;
		}
	
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
	
			completedCount++;
			if (succeeded) {
	
				long cacheSize = pStats.cacheSize;
				// Full scans skip empty caches, while single lookups report any size, including
				// zero.
				if (cacheSize > 0 || single) {
	
					Log.i("--jdoe--", "packageCacheManager onGetStatsCompleted -- packageName" + pStats.packageName + " cacheSize :  " + cacheSize);
	
					listener.onItem(new PackageCacheInfo(pStats.packageName, cacheSize));
				}
			}
			// Failed stats still count toward completion, so with 3 packages and one failure the
			// message is still sent after the third callback.
			if (completedCount == expectedCount || single) {
				// onItem is called directly on the callback's thread, while onFinished is posted
				// through the handler.
				handler.sendEmptyMessage(0);
			}
		}
	
		public void setExpectedCount(int count) {
			expectedCount = count;
			// Each scan counts its results from zero.
			completedCount = 0;
		}
	}
	
	private final class PackageNamesTask extends AsyncTask<Void, Integer, List<String>> {
	
		@Override
		protected List<String> doInBackground(Void... params) {
	
			PackageLister lister = new PackageLister(context);
			return lister.listPackageNames();
		}
	
		@Override
		protected void onPostExecute(List<String> packageNames) {
	
			PackageManager packageManager = context.getPackageManager();
			// The count is set before the loop, because callbacks can arrive while requests are
			// still being sent.
			observer.setExpectedCount(packageNames.size());
	
			for (String packageName : packageNames) {
				packageManager.getPackageSizeInfo(packageName, observer);
			}
		}
	}
	
	public final class PackageCacheInfo {
		public final long   cacheSize;
		public final String packageName;
	
		public PackageCacheInfo(String packageName, long cacheSize) {
			this.packageName = packageName;
			this.cacheSize   = cacheSize;
		}
	
		public final String getFormattedSize() {
			// Formats with the outer calculator's context.
			return Formatter.formatFileSize(context, cacheSize);
		}
	
		@Override
		public String toString() {
			return "PackageCacheInfo{" + packageName + ": " + getFormattedSize() + "}";
		}
	}
	
	public interface CacheSizeListener {
		void onItem(PackageCacheInfo info);
		void onPackageResult(String packageName, boolean succeeded);
		void onFinished();
	}
}

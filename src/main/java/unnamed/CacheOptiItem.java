/*
 * Cache-clearing step of a one-key optimization flow. isOptimizable starts a cache-size scan and
 * blocks until it finishes, while the handler totals each reported package; getScanResult turns
 * the count and total into a summary and sets needsOptimize. isProgressive then clears each
 * scanned package's cache, or asks the package manager to free storage when that is unsupported,
 * and marks the item ended so getOptiResult can report. Each step reads state the one before it
 * leaves, so they must run in that order.
 */
package unnamed;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import java.util.ArrayList;
import java.util.Iterator;

import galdevio.android.filesystem.StorageVolumes;

public final class CacheOptiItem extends OneKeyItemBase implements OneKeyItem {
    /**
     * Set only by getScanResult; isProgressive does nothing while it is false.
     */
    private boolean needsOptimize = false;
    private PackageCleaner cleaner = null;
    private Context context;
    private int scannedCount = 0;
    private long totalSize = 0;
    private PackageSizeCalculator scanner;
    /**
     * Created on the first reported entry, so it stays null when the scan reports nothing;
     * isProgressive iterates it only once needsOptimize is true, which needs at least one entry.
     */
    ArrayList<PackageSizeCalculator.PackageCacheInfo> cacheItems;
    private PackageDeleteObserver observer = null;
    private OneKeyItem.ScanResult optiResult = null;
    private OneKeyItem.ScanResult scanResult = null;
    /**
     * Guarded by scanListener's monitor; set once by onFinished and never cleared.
     */
    private boolean scanDone = false;
    private PackageSizeCalculator.CacheSizeListener scanListener = new PackageSizeCalculator.CacheSizeListener() {
        @Override
        public final void onItem(PackageSizeCalculator.PackageCacheInfo info) {
            // Each entry goes to the handler as message 0, so the counters change only on the
            // handler's thread, whatever thread the scanner calls from.
            CacheOptiItem.this.handler.obtainMessage(0, info).sendToTarget();
        }

        @Override
        public final void onPackageResult(String pkgName, boolean succeeded) {
        }

        @Override
        public final void onFinished() {
            // The flag is set and isOptimizable woken under the same monitor it waits on, so the
            // wakeup cannot slip in between its check and its wait.
            synchronized (CacheOptiItem.this.scanListener) {
                CacheOptiItem.this.scanDone = true;
                CacheOptiItem.this.scanListener.notifyAll();
            }
        }
    };
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates this item.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    PackageSizeCalculator.PackageCacheInfo pkgCacheInfo = (PackageSizeCalculator.PackageCacheInfo) msg.obj;
                    Log.d("asmith", "pkgCacheInfo.cacheSize = " + pkgCacheInfo.cacheSize + " count = " + CacheOptiItem.this.scannedCount);
                    // Example: entries of 4096 and 0 bytes leave scannedCount 2 and totalSize
                    // 4096; zero-size entries still count.
                    CacheOptiItem.this.scannedCount = CacheOptiItem.this.scannedCount + 1;
                    CacheOptiItem.this.totalSize = CacheOptiItem.this.totalSize + pkgCacheInfo.cacheSize;
                    if (CacheOptiItem.this.cacheItems == null) {
                        CacheOptiItem.this.cacheItems = new ArrayList<PackageSizeCalculator.PackageCacheInfo>();
                    }
                    CacheOptiItem.this.cacheItems.add(pkgCacheInfo);
                    return;
                default:
                    return;
            }
        }
    };

    public CacheOptiItem(Context context) {
        this.context = context;
        this.scanner = new PackageSizeCalculator(context);
        this.observer = new PackageDeleteObserver();
    }

    @Override
    public final OneKeyItem.ItemKind getKind() {
        return OneKeyItem.ItemKind.OPTI_ITEM;
    }

    @Override
    public final CharSequence getSummary() {
        return this.context.getString(R.string.onekey_cache_title);
    }

    /**
     * Blocks until onFinished has run. It must not run on the handler's thread: entries are
     * counted there and would stay queued during the wait.
     */
    @Override
    public final boolean isOptimizable() {
        this.scanner.calculateAll(this.scanListener);
        synchronized (this.scanListener) {
            while (!this.scanDone) {
                try {
                    // Only scanDone ends the wait; an interrupt or a wakeup without it waits again.
                    this.scanListener.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // Optimization is needed only when at least one entry was reported and their sizes add up
        // to more than zero; two empty caches give NONEED.
        boolean scanNeedsOpt = false;
        if (this.scannedCount > 0 && this.totalSize > 0) {
            scanNeedsOpt = true;
        }
        setOptiStatus(scanNeedsOpt ? OptiStatus.WAITING : OptiStatus.NONEED);
        Log.d("asmith", "scan count = " + this.scannedCount + "size = " + this.totalSize);
        return scanNeedsOpt;
    }

    @Override
    public final OneKeyItem.ScanResult getScanResult() {
        // Built once, and only after the scan has finished; before that this returns null, and
        // later calls return the cached result.
        if (this.scanResult == null && this.scanDone) {
            this.scanResult = new OneKeyItem.ScanResult(OneKeyItem.ScanResult.ResultType.SCAN_RESULT_AUTO_OPTI);
            String text;
            this.needsOptimize = this.scannedCount > 0;
            this.scanResult.setOptimizable(this.needsOptimize);
            if (this.needsOptimize) {
                text = this.context.getString(R.string.sysclear_scan_cache_tip, new Object[]{Integer.valueOf(this.scannedCount), Formatter.formatFileSize(this.context, this.totalSize)});
            } else {
                text = this.context.getString(R.string.sysclear_no_opti_process);
            }
            this.scanResult.setSummary(new HighlightText(text, this.context.getResources().getColor(R.color.highlight)).getText());
        }
        return this.scanResult;
    }

    @Override
    public final boolean isProgressive() {
        if (!this.needsOptimize) {
            return false;
        }
        setOptiStatus(OptiStatus.START);
        Log.d("asmith", "optimize");
        // This cleaner, built on the application context, is kept only to ask whether per-package
        // clearing is supported; the clearing itself uses a new cleaner on the item's context.
        if (this.cleaner == null) {
            this.cleaner = new PackageCleaner(this.context.getApplicationContext());
        }
        if (this.cleaner.isSupported()) {
            PackageCleaner optimizer = new PackageCleaner(this.context);
            Iterator<PackageSizeCalculator.PackageCacheInfo> iter = this.cacheItems.iterator();
            while (iter.hasNext()) {
                try {
                    // Requests go out one by one; a failure for one package is printed and the
                    // loop goes on with the next.
                    optimizer.clearCache(iter.next().packageName, this.observer);
                } catch (OptimizerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Fallback: passes the data storage's total from getStats as the space to free, and
            // relays each result to the same observer.
            this.context.getPackageManager().freeStorageAndNotify(StorageVolumes.getDataStorage().getStats().getTotal(), new IPackageDataObserver.Stub() {
                @Override
                public final void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                    CacheOptiItem.this.observer.onPackageRemoved(packageName, succeeded);
                }
            });
        }
        // END is set right after the requests are issued, without waiting for any observer
        // callback.
        setOptiStatus(OneKeyItem.OptiStatus.END);
        return true;
    }

    @Override
    public final OneKeyItem.ScanResult getOptiResult() {
        // Stays null until the status has ended, then is built once from the scan's count and
        // total and cached.
        if (this.optiResult != null || !isOptiEnded()) {
            return this.optiResult;
        }
        Log.i("asmith", "size = " + this.totalSize);
        this.optiResult = new OneKeyItem.ScanResult(OneKeyItem.ScanResult.ResultType.OPTI_RESULT);
        this.optiResult.setSummary(new HighlightText(this.context.getString(R.string.sysclear_opti_cache_result, new Object[]{Integer.valueOf(this.scannedCount), Formatter.formatFileSize(this.context, this.totalSize)}), this.context.getResources().getColor(R.color.highlight)).getText());
        return this.optiResult;
    }

    @Override
    public final CharSequence getTitle() {
        return this.context.getString(R.string.sysclear_cache_title);
    }

    @Override
    public final int getIconRes() {
        return R.drawable.sysclear_one_key_icon_cache_clear;
    }

    private final class PackageDeleteObserver extends ObserverSupport.PackageDataObserverStub {
        public PackageDeleteObserver() {
        }

        @Override
        public final void onPackageRemoved(String packageName, boolean succeeded) throws RemoteException {
            CacheOptiItem.this.scanListener.onPackageResult(packageName, succeeded);
        }
    }
}

/*
 * Walks external and removable storage with SDCardFileScanner and turns each reported file into an
 * ApkInfo, with a null PackageInfo when the archive cannot be parsed. It hands the whole list to
 * the caller's callback once the walk finishes.
 */
package galdevio.android.filesystem;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 模拟PackageManager.getInstalledXXX的实现，扫描安装文件
 */
public final class ApkScanner {

	private PackageManager packageManager;
	private SDCardFileScanner scanner = null;
	
	public ApkScanner(PackageManager pm) {
		packageManager = pm;
	}
	
	public final void startScan(ScanCallback callback) {
		// One scan per instance: scanner is never reset, so later calls return without scanning.
		if(scanner != null) {
			return;
		}
		if(callback == null) {
			return;
		}
		scanner = new SDCardFileScanner(new SDCardFileScanner.ScanCallback() {
			
			private ArrayList<ApkInfo> apks = new ArrayList<ApkInfo>();
			
			@Override
			public final void onFileFound(File file) {
				String filepath = file.getAbsolutePath();
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filepath, 0);
				if(packageInfo != null) {
					apks.add(new ApkInfo(filepath, packageInfo));
				} else {
					apks.add(new ApkInfo(filepath, null));
				}
			}

			@Override
			public final void onFinished() {
				apks.trimToSize();
				callback.onScanComplete(apks);
				// Drops the list so this callback keeps no reference after handing it over.
				apks = null;
			}
			
		}, (byte) 0);
		
		scanner.scan(StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir(), StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
	}
	
	public interface ScanCallback {
		void onScanComplete(List<ApkInfo> files);
	}
	
}

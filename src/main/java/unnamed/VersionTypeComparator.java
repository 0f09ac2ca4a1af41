/*
 * Puts APKs whose getFlags equals the fixed flag 4 ahead of all others, larger files first within
 * each group; pairs alike on both counts return 0.
 */
package unnamed;

import java.util.Comparator;

import galdevio.android.filesystem.ApkInfo;

final class VersionTypeComparator implements Comparator<ApkInfo> {
	
	final SdcardApkAdapter owner;
	final int flag;
	
	VersionTypeComparator(SdcardApkAdapter adapter) {
		owner = adapter;
		flag = 4;
	}

	@Override
	public int compare(ApkInfo object1, ApkInfo object2) {
		if( ( object1.getFlags() == flag ) && ( object2.getFlags() != flag ) ){
			return -1;
		}
		else if( ( object1.getFlags() != flag ) && ( object2.getFlags() == flag ) ){
			return 1;
		}
		else if( object1.getFileSize() > object2.getFileSize() ){
			return -1;
		}
		else if( object1.getFileSize() < object2.getFileSize() ){
			return 1;
		}
		return 0;
	}

	
}

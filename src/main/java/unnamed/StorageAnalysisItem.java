/*
 * Reports the system app count and the data storage size, with no action to carry out.
 * isOptimizable computes both values and always returns true. getScanResult formats those values
 * into an always-optimizable summary, so isOptimizable must run first.
 */
package unnamed;

import android.content.Context;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import galdevio.android.filesystem.StorageVolumes;

/**
 * 存储空间占用
 */

public final class StorageAnalysisItem extends OneKeyItemBase implements
		OneKeyItem {
	private Context context;
	/**
	 * Display text for the data storage size, produced by getSizeText.
	 */
	private String storageInfo;
	private int systemAppCount;
	private ScanResult scanResult;

	public StorageAnalysisItem(Context context) {
		this.context = context;
	}

	@Override
	public final ItemKind getKind() {
		return ItemKind.OPTI_ITEM;
	}

	@Override
	public final CharSequence getSummary() {
		return context.getString(R.string.soft_analy_system_storage_descript);

	}

	@Override
	public final boolean isOptimizable() {
		systemAppCount = StorageUtils.getSystemCount(context);
		storageInfo = StorageVolumes.getDataStorage().getStats().getSizeText(context);
		// Returns true whatever the values are, so the item is always offered.
		return true;
	}

	@Override
	public final ScanResult getScanResult() {
		scanResult = new ScanResult(ResultType.SCAN_RESULT_AUTO_OPTI);
		scanResult.setOptimizable(true);
		String summary = context.getString(R.string.soft_analy_storage_result,
				Integer.valueOf(systemAppCount), storageInfo);
		scanResult.setSummary(summary);
		return scanResult;
	}

	@Override
	public final CharSequence getTitle() {
		return context.getString(R.string.soft_analy_system_storage_descript);
	}

	@Override
	public final int getIconRes() {
		return 0;
	}

	@Override
	public final boolean isProgressive() {
		return false;
	}

	@Override
	public final ScanResult getOptiResult() {
		return null;
	}

}

/*
 * Finds installed apps that can move to external storage and offers a manual step that opens the
 * app-move screen. isOptimizable asks PackageLister for enabled packages, handing this object in
 * as the Filter, then keeps the entries not marked unmovable and counts them for getScanResult's
 * summary. Root state comes from one lazily created RootChecker used both while scanning and
 * inside test. The move itself happens in the opened activity, so isProgressive does nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lenovo.optimizer.AppMgrMoveActivity;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultCallback;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 一键移入SD卡
 */
public final class MoveAppsItem extends OneKeyItemBase implements Filter,
		OneKeyItem {

	private RootChecker rootChecker = null;
	private PackageLister installedPm = null;
	/**
	 * Both lists are rebuilt on each isOptimizable. scanItems is what listEnabled returns, and
	 * movableItems holds the entries whose isUnmovable() is false.
	 */
	private List<AppItem> scanItems,movableItems;
	private ScanResult scanResult = null;
	private ScanResult optiResult = null;

	private int itemCount = 0;
	private int movedCount = 0;
	private Context context;

	public MoveAppsItem(Context context) {
		this.context = context;
	}

	@Override
	public final ItemKind getKind() {
		return ItemKind.OPTI_ITEM;
	}

	@Override
	public final CharSequence getSummary() {
		return context.getString(R.string.item_label_move);
	}
	
	/**
	 * Creates the RootChecker on first use and reuses it, so the per-package checks in test do not
	 * build a new one each time.
	 */
	private boolean isRootAvailable() {
		if (rootChecker == null)
			rootChecker = new RootChecker(context.getApplicationContext());
		return rootChecker.isRooted();
	}

	@Override
	public final boolean isOptimizable() {
		// Only root-enabled devices are offered this item. itemCount counts the enabled movable
		// apps returned by listEnabled().
		boolean result = false;
		if (isRootAvailable()) {
			// Reset before each scan so counts from an earlier call don't accumulate.
			movableItems = new ArrayList<AppItem>();
			itemCount = 0;
			installedPm = new PackageLister(context);
			// This object is passed as the Filter; test below treats each element it gets as a
			// PackageInfo.
			scanItems = installedPm.listEnabled(this);
			for(AppItem i : scanItems) {
				if(!i.isUnmovable()) {
					movableItems.add(i);
					itemCount++;
				}
			}
			// WAITING is set only when at least one movable app was found; otherwise the status is
			// left as it was.
			if (itemCount != 0) {
				setOptiStatus(OptiStatus.WAITING);
				result = true;
			}
		}
		return result;
	}

	@Override
	public final ScanResult getScanResult() {
		scanResult = new ScanResult(ResultType.SCAN_RESULT_MANUAL_OPTI);
		String summary = context.getString(R.string.sysclear_scan_move_tip,
				Integer.valueOf(itemCount));
		// 高亮显示结果
		HighlightText ht = new HighlightText(summary, context.getResources()
				.getColor(R.color.highlight));
		scanResult.setSummary(ht.getSpannable());
		scanResult.setCallback(new ResultCallback() {

			@Override
			public void onResult() {
				setOptiStatus(OptiStatus.START);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(context, AppMgrMoveActivity.class);
				context.startActivity(intent);
			}
		});
		return scanResult;
	}

	@Override
	public final boolean isProgressive() {
		return false;
	}

	@Override
	public final ScanResult getOptiResult() {
		optiResult = new ScanResult(ResultType.OPTI_RESULT);
		String summary = "";
		// The moved count is formatted only when positive; otherwise an empty summary is
		// highlighted.
		if (movedCount > 0)
			summary = context.getString(R.string.sysclear_opti_move_tip,
					Integer.valueOf(movedCount));
		// 高亮显示结果
		HighlightText ht = new HighlightText(summary, context.getResources()
				.getColor(R.color.highlight));
		optiResult.setSummary(ht.getSpannable());
		return optiResult;
	}

	@Override
	public final CharSequence getTitle() {
		return context.getString(R.string.item_label_move);
	}

	@Override
	public final int getIconRes() {
		return R.drawable.sysclear_one_btn_autorun_clear;
	}

	/**
	 * This package always gives true. Without root, a package not flagged as on external storage
	 * gives isUserApp(). With root, only a package still on internal storage that can move gives
	 * false (isUnmovable() answers true for one that cannot). Every other case gives true.
	 */
	@Override
	public final boolean test(Object element) {
		// Elements must be PackageInfo objects, or the cast throws ClassCastException.
		PackageInfo pi = (PackageInfo) element;
		if (pi.packageName.equals("com.lenovo.optimizer"))
		{
			return true;
		}
		else if (!isRootAvailable()) {
			// Example: without root, an app flagged as on external storage skips this branch and
			// gets true. One on internal storage gets whatever isUserApp reports.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0)
				return AppInstallHelper.isUserApp(pi.applicationInfo);
		}
		else if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0
				&& !AppInstallHelper.isUnmovable(pi.applicationInfo)) {
			return false;
		}
		return true;
	}
}

/*
 * Picks running processes that may be killed, kills them in one step and reports how much memory
 * became available. isOptimizable takes a process snapshot and passes it to the inner
 * ProcessFilter. The filter drops the home launcher, this app, packages named by the
 * disabled-service lists, the current input method and whitelisted packages, keeping at most one
 * entry per package name. getScanResult records available memory as a baseline when it first
 * builds its summary, so it must run before isProgressive kills the candidates' packages.
 * getOptiResult then reports the difference.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.SparseArray;

import com.galdevio.ui.DisabledServiceManager;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.database.WhiteListDatabase;
import com.lenovo.optimizer.database.WhiteListTable;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import java.util.ArrayList;
import java.util.List;

import galdevio.android.filesystem.MemoryInfo;
import galdevio.app.GaldevioContext;
import galdevio.application.process.RunningProcessInfo;
import galdevio.application.process.RunningProcessManager;

/**
 * 运行中的进程
 */
public final class RunningProcessItem extends OneKeyItemBase implements
		OneKeyItem {

	private Context context;
	private List<String> processNames = null;
	private ScanResult scanResult = null;
	private ProcessFilter processFilter;
	private int processCount = 0;
	/**
	 * Available memory when the scan result is first built; getOptiResult subtracts it from the
	 * memory available after the kills.
	 */
	private long memoryBaseline = 0;
	private boolean hasProcesses = false;

	private ScanResult optiResult = null;
	/**
	 * Checked per package for the RunningProcess column; whitelisted packages never become
	 * candidates.
	 */
	private WhiteListDatabase whiteList;

	public RunningProcessItem(Context context) {
		this.context = context;
		whiteList = new WhiteListDatabase(context,new XmlDatabaseDefinition(context));
		processFilter = new ProcessFilter();
	}

	@Override
	public final ItemKind getKind() {
		return ItemKind.OPTI_ITEM;
	}

	@Override
	public final CharSequence getTitle() {
		return context.getString(R.string.item_label_process);
	}

	@Override
	public final CharSequence getSummary() {
		return context.getString(R.string.onekey_process_title);
	}

	@Override
	public final boolean isOptimizable() {
		RunningProcessManager man = new RunningProcessManager();
		
		SparseArray<RunningProcessInfo> infos = man.collectProcesses();
		// The snapshot is filtered synchronously here, and onResult empties infos once done.
		processFilter.onResult(infos);
		
		processCount = processFilter.getCount();
		hasProcesses = processCount > 0;
		setOptiStatus(hasProcesses ? OptiStatus.WAITING : OptiStatus.NONEED);
		return hasProcesses;
	}

	public final int getProcessCount() {
		if (processFilter != null) {
			return processFilter.getCount();
		}
		return 0;
	}

	/**
	 * Gives the same number as getProcessCount: every candidate counts as selected.
	 */
	public final int getSelectedCount() {
		if (processFilter != null) {
			return processFilter.getCount();
		}
		return 0;
	}

	@Override
	public final ScanResult getScanResult() {
		if (scanResult == null) {
			// Nothing is built until a filter pass has run; before that this returns null, and a
			// later call tries again.
			if (processFilter.isScanned()) {
				scanResult = new ScanResult(ResultType.SCAN_RESULT_AUTO_OPTI);
				scanResult.setOptimizable(hasProcesses);
				MemoryInfo info = new MemoryInfo();
				// The baseline is taken here, so getScanResult must come before isProgressive for
				// the freed-memory figure to hold.
				memoryBaseline = info.getAvailableMemory();
				String summary;
				if (hasProcesses)
					summary = context.getString(
							R.string.sysclear_scan_process_tip,
							Integer.valueOf(processCount),
							info.getAvailableMemoryText(context));
				else
					summary = context
							.getString(R.string.sysclear_no_opti_process);
				// 高亮显示结果
				HighlightText ht = new HighlightText(summary, context
						.getResources().getColor(R.color.highlight));
				scanResult.setSummary(ht.build());

			}

		}
		return scanResult;
	}

	@Override
	public final boolean isProgressive() {
		if (!hasProcesses) {
			return false;
		} else {
			setOptiStatus(OptiStatus.START);
			// The context must be a GaldevioContext, or this cast throws ClassCastException.
			AppManagerProxy am = ((GaldevioContext) context)
					.getActivityService();
			for (RunningProcessInfo info : processFilter.getCandidates()) {
				if (info == null) {
					continue;
				}

				if (info.getPackageNames() == null) {
					continue;
				}
				// getPackageNames holds a comma-separated list. Each package except "android" is
				// killed by name, e.g. "a.b,android" kills only a.b.
				String[] packageNames = info.getPackageNames().split(",");
				for (String pkg : packageNames) {
					if (pkg.equals("android")) {
						continue;
					}
					am.killProcess(pkg);

				}
			}
			setOptiStatus(OptiStatus.END);
			return true;
		}
	}

	@Override
	public final ScanResult getOptiResult() {
		// Built once, and only after optimization has ended.
		if (optiResult == null && isOptiEnded()) {
			optiResult = new ScanResult(ResultType.OPTI_RESULT);
			MemoryInfo info = new MemoryInfo();
			// Example: a baseline of 800 MB and 950 MB available now gives 150 MB, and a drop
			// below the baseline is shown as 0.
			long memory = info.getAvailableMemory() - memoryBaseline;
			if (memory < 0)
				memory = 0;
			String summary = context.getString(R.string.sysclear_opti_process_tip,
					Integer.valueOf(processCount),
					Formatter.formatFileSize(context, memory));
			// 高亮显示结果
			HighlightText ht = new HighlightText(summary, context.getResources()
					.getColor(R.color.highlight));
			optiResult.setSummary(ht.build());
		}
		return optiResult;

	}

	@Override
	public final int getIconRes() {
		return R.drawable.sysclear_one_btn_process_clear;
	}

	private final class ProcessFilter implements
			QueryCallback<SparseArray<RunningProcessInfo>> {
		private boolean scanned = false;
		private ArrayList<RunningProcessInfo> candidates = new ArrayList<RunningProcessInfo>();


		private String homePackage;
		private String selfPackage;
		private String inputMethodPackage;
		
		@Override
		public final void onResult(SparseArray<RunningProcessInfo> infos) {
			// The home, self and input-method packages are looked up once and reused for later
			// processes. The candidates are those of this snapshot only.
			candidates.clear();
			for (int i = 0, size = infos.size(); i < size; i++) {
				RunningProcessInfo info = infos.valueAt(i);
				// Taken from the first activity answering the HOME intent. If none answers, it
				// stays null and is queried again for the next process.
				if (homePackage == null) {
					Intent it = new Intent(Intent.ACTION_MAIN);
					it.addCategory(Intent.CATEGORY_HOME);
					List<ResolveInfo> list = context.getPackageManager()
							.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
					homePackage = (list == null || list.size() == 0) ? null
							: list.get(0).activityInfo.packageName;
				}

				// The disabled-service package lists are fetched again for every process.
				DisabledServiceManager serviceManager = DisabledServiceManager
						.getInstance(context);
				List<String> twoTypePackages = serviceManager
						.getTwoTypePackages();
				List<String> threeTypePackages = serviceManager
						.getThreeTypePackages();

				if (selfPackage == null) {
					selfPackage = context.getPackageName();
				}
				
				if (inputMethodPackage == null) {
					// DEFAULT_INPUT_METHOD holds an id such as "pkg.ime/.Svc". The text before the
					// slash, "pkg.ime", is compared case-insensitively with process names.
					String curInputMethodIds = Settings.Secure
							.getString(context
									.getContentResolver(),
									Settings.Secure.DEFAULT_INPUT_METHOD);
					if (curInputMethodIds != null
							&& !"".equals(curInputMethodIds)) {
						int pos = curInputMethodIds.indexOf("/");
						inputMethodPackage = curInputMethodIds.substring(0, pos);
					}
				}
				
				if (homePackage != null && info.containsPackage(homePackage)) {
					continue;
				}

				// Skips this app's process, processes whose names appear in either service list,
				// and the input method's process.
				if (info.containsPackage(selfPackage)
						|| twoTypePackages.contains(info.getProcessName())
						|| threeTypePackages.contains(info.getProcessName())
						|| info.getProcessName().equalsIgnoreCase(inputMethodPackage)) {
					continue;
				}


				String packageName = info.getPackageName();
				// A non-whitelisted process joins only if no candidate with the same package name,
				// ignoring case, is already present, so each package is killed at most once.
				if (!whiteList.isEnabled(packageName, WhiteListTable.WhiteListColumn.RunningProcess)) {
					if (!containsPackage(info))
					candidates.add(info);
				}
			}
			// Empties the caller's array after filtering, so the snapshot cannot be reused.
			infos.clear();
			scanned = true;
		}

		/**
		 * Linear search of the current candidates, comparing package names without regard to case.
		 */
		private boolean containsPackage(RunningProcessInfo process) {
			boolean rt=false;
			String packageName = process.getPackageName();
			for (RunningProcessInfo info : candidates) {
				String temp = info.getPackageName();
				if (temp.equalsIgnoreCase(packageName)) {
					rt=true;
					break;
				}
			}
			return rt;
		}

		public final boolean isScanned() {
			return scanned;
		}

		public final ArrayList<RunningProcessInfo> getCandidates() {
			return candidates;
		}

		public final int getCount() {
			return candidates == null ? 0 : candidates.size();
		}
	}
}

/*
 * Finds leftover files through a RemnantScanner driven by a JunkFileScanner subclass and deletes
 * them in one step. The constructor sets the scanner on external storage alone or together with a
 * separate moveable volume. isOptimizable starts the scan and blocks on the filter's monitor until
 * onResult stores the item list, count and total size and sets cleared. getScanResult must run
 * before isProgressive, since only it sets hasResults, which gates deletion. getOptiResult reports
 * the same count and size once optimization has ended.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.onekey.OneKeyItem;
import com.lenovo.optimizer.onekey.OneKeyItem.ScanResult.ResultType;
import com.lenovo.optimizer.onekey.OneKeyItemBase;

import galdevio.android.filesystem.FileMatcher;
import galdevio.android.filesystem.JunkFileResult;
import galdevio.android.filesystem.JunkFileScanner;
import galdevio.android.filesystem.StorageVolumes;
import galdevio.android.filesystem.StorageVolumes.StorageType;

import java.io.File;
import java.util.ArrayList;

/**
 * 残留文件
 */
public final class RemanentTrashItem extends OneKeyItemBase implements
		OneKeyItem {
	private Context context;
	private ScanResult scanResult = null;
	private int itemCount = 0;
	private boolean hasResults=false;
	private long totalSize=0;
	private ArrayList<RemnantItem> remanentItems = new ArrayList<RemnantItem>();
	private ScanResult optiResult=null;
	/**
	 * External storage root plus a trailing slash. The constructor checks whether the moveable
	 * root's path contains it to decide whether that volume is scanned separately.
	 */
	String externalPath=StorageType.EXTERNAL_STORAGE.getDir().getAbsolutePath()+"/";
	private RemanentFileFilter filter;
	private RemnantScanner scanner=null;
	/**
	 * Set only by onResult under the filter's monitor, and isOptimizable waits for it.
	 */
	private boolean cleared=false;

	public RemanentTrashItem(Context context) {
		this.context = context;
		// Two roots are scanned only when a moveable volume exists and its path does not contain
		// the external root; otherwise only external storage is scanned.
		if(StorageVolumes.StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir() != null
		&&!StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir().getAbsolutePath().contains(externalPath)){
			scanner = new RemnantScanner(context,
					StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir(),
					StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
		} else { 
			scanner = new RemnantScanner(context,
					StorageVolumes.StorageType.EXTERNAL_STORAGE.getDir());
		}
			 
		filter= new RemanentFileFilter(scanner);
		
	
	}

	@Override
	public final ItemKind getKind() {
		return ItemKind.OPTI_ITEM;
	}

	@Override
	public final CharSequence getTitle() {
		return context.getString(R.string.sysclear_trash_title);
	}

	@Override
	public final CharSequence getSummary() {
		return context.getString(R.string.onekey_remanent_title);
	}

	@Override
	public final boolean isOptimizable() {
		if (filter != null) {
			File EXroot=StorageType.EXTERNAL_STORAGE.getDir();
			File MVroot=StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir();
			
			if ((EXroot != null) && (MVroot != null)
					&& (!MVroot.getAbsolutePath().contains(EXroot.getAbsolutePath()))) {
				// With two volumes, the root length is set only when both paths are equally long,
				// e.g. two 16-character roots give 17, counting the separator. Different lengths
				// set 0 and log an event.
				if (EXroot.getAbsolutePath().length() == MVroot
						.getAbsolutePath().length()){
					scanner.setRootLength(MVroot.getAbsolutePath().length()+1);
				}else{//这种方法获取根目录长度不准确
					scanner.setRootLength(0);
					EventLogger.log("jdoe", "one key a good question for the root path");
					
				}
				filter.execute(StorageType.EXTERNAL_STORAGE.getDir(),
						StorageType.EXTERNAL_MOVEABLE_STORAGE.getDir());
			} else if (EXroot != null) {
				// Single volume: e.g. a root of /mnt/sdcard, 11 characters, gives 12, the path
				// plus its separator.
				scanner.setRootLength(EXroot.getAbsolutePath().length()+1);
				filter.execute(EXroot);
			}

			// 等待扫描结果: only cleared ends the wait; an interrupt or a wakeup without it waits
			// again
			synchronized (filter) {
				while (!cleared) {
					try {
						filter.wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		
			
		}
		// True only when the scan finished and found at least one item; the status becomes WAITING
		// or NONEED to match.
		boolean result=cleared && itemCount>0;
		setOptiStatus(result ? OptiStatus.WAITING : OptiStatus.NONEED);
		return result;
	}

	@Override
	public final ScanResult getScanResult() {
		// Built once and cached. hasResults, which isProgressive needs, is set only here, so this
		// must run before isProgressive.
		if (scanResult == null) {
			scanResult = new ScanResult(ResultType.SCAN_RESULT_AUTO_OPTI);
			hasResults=scanner.getResults().size()>0;
			scanResult.setOptimizable(hasResults);
			String summary;
			if (hasResults) {
				summary = context.getString(R.string.sysclear_scan_remanent_tip,
						Integer.valueOf(itemCount),
						Formatter.formatFileSize(context, totalSize));
			} else {
				summary = context.getString(R.string.sysclear_no_opti_process);
			}
			// 高亮显示结果
			HighlightText ht = new HighlightText(summary,
					context.getResources().getColor(R.color.highlight));
			scanResult.setSummary(ht.getSpannable());
		}
		return scanResult;
	}

	@Override
	public final boolean isProgressive() {
		if (!hasResults) {
			return false;
		}else{
		    setOptiStatus(OptiStatus.START);
			// clear trash files, or folders
        	// Each remnant can hold several paths, files or folders. Its path list is emptied once
        	// they are deleted.
        	for (int i = 0; i < itemCount; i++) {
        		// Files are removed with File.delete and folders with FileUtils.delete; neither
        		// result is checked.
        		for (String path : remanentItems.get(i).getPaths()) {
        			File temp = new File(path);
        			Log.i("mmoe", "clearSelectedTrash: " + temp.toString());
        			if(temp.isFile()){
        				temp.delete();
        			}else if(temp.isDirectory()){
        				FileUtils.delete(temp);
        			}
        		}
        		remanentItems.get(i).getPaths().clear();
        	}

        	
		    setOptiStatus(OptiStatus.END);
			return true;
		}
	}

	@Override
	public final ScanResult getOptiResult() {
		// Built once, and only after optimization has ended, from the count and total size kept
		// from the scan.
		if (optiResult == null && isOptiEnded()) {
			optiResult = new ScanResult(ResultType.OPTI_RESULT);
			String summary = context.getString(R.string.sysclear_opti_remanent_tip,
					Integer.valueOf(itemCount),
					Formatter.formatFileSize(context, totalSize));
			// 高亮显示结果
			HighlightText ht = new HighlightText(summary, context.getResources()
					.getColor(R.color.highlight));
			optiResult.setSummary(ht.getSpannable());
		}
		return optiResult;
	}

	@Override
	public final int getIconRes() {
		return R.drawable.sysclear_one_btn_process_clear;
	}

	private final class RemanentFileFilter extends JunkFileScanner {


		public RemanentFileFilter(FileMatcher filter) {
			// The RemnantScanner is passed in as the FileMatcher that decides which files are
			// remnants.
			super(filter,3);
		}

		@Override
		protected void onProgress(File... files) {
		
		}

		@Override
		protected void onResult(JunkFileResult res) {
			Log.i("rroe","mRemanentFileFilter.getResultRemanentItems(): "+scanner.getResults().size());
			// The scanner's result list must be an ArrayList for the cast below. totalSize adds
			// each item's computeSize without being reset first, so a second result adds to the
			// first.
			itemCount = scanner.getResults().size();
			remanentItems = (ArrayList<RemnantItem>) scanner.getResults();
			for(int i=0;i<itemCount;i++){
				totalSize=totalSize+(remanentItems.get(i)).computeSize();
			}
			// Sets cleared and wakes waiters under the same monitor isOptimizable waits on.
			synchronized (filter) {
				cleared = true;
				filter.notifyAll();
			}			
		}

	}


}

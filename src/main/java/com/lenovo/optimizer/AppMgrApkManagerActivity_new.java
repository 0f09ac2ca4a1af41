/*
 * Splits the APK files found by a storage scan into two tab pages, one for packages that are not
 * installed and one for installed ones, and keeps the two pages in step. onCreatePages builds both
 * pages, registers them as tabs and starts the scan. The scan callback checks each APK against the
 * package manager, fills both lists and hands them to the pages before it hides the progress
 * indicator. The activity is also each page's listener and relays item changes and actions from
 * one page to the other. A title-bar popup applies one selection rule to both pages at once.
 */
package com.lenovo.optimizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.galdevio.ui.AbsTabPageActivity;
import com.galdevio.ui.PopupMenuDialog;

import java.util.ArrayList;
import java.util.List;

import galdevio.android.filesystem.ApkInfo;
import galdevio.android.filesystem.ApkScanner;

import unnamed.InstalledAppsPage;
import unnamed.Logger;
import unnamed.NotInstallPage;

public class AppMgrApkManagerActivity_new extends AbsTabPageActivity implements InstalledAppsPage.SelectionCallback,NotInstallPage.ApkActionListener{

	InstalledAppsPage installedPage;
	NotInstallPage notInstalledPage;
	/**
	 * Both lists are null until the scan callback runs, and each completion rebuilds them from
	 * scratch.
	 */
	ArrayList<ApkInfo> notInstalledList;
	ArrayList<ApkInfo> installedList;

	@Override
	protected final void onCreatePages(AbsTabPageActivity.TabPageHolder tabpageholder) {
		// The indicator stays shown until the scan callback below has delivered both lists to the
		// pages.
		setProgressShown(true);
		
		findViewById(R.id.title_bar_sequence_btn).setBackgroundResource(R.drawable.set);
		
		notInstalledPage = new NotInstallPage(this,this);
		installedPage = new InstalledAppsPage(this,this);
		
		
		tabpageholder.addTab(findViewById(R.id.notinstall_list_bar), notInstalledPage);
		tabpageholder.addTab(findViewById(R.id.installed_list_bar), installedPage);
		
		
		ApkScanner apkScanner = new ApkScanner(getPackageService().getService());
		
		apkScanner.startScan(new ApkScanner.ScanCallback(){
			@Override
			public void onScanComplete(List<ApkInfo> apks) {
				
				Logger.logError("AppMgrApkManagerActivity", "onScanApkFinished start  \n apks.size = "+apks.size());
		
				notInstalledList = new ArrayList<ApkInfo>();
				installedList = new ArrayList<ApkInfo>();
				for (ApkInfo apk : apks) {
	
					try {
						
						// An APK counts as installed only if a package with its name exists, the
						// version codes match and the app is enabled. For example, an APK with
						// code 20 against an enabled install with code 20 goes to installedList,
						// while code 21, a disabled app or a missing package sends it to
						// notInstalledList.
						PackageInfo p = getPackageManager().getPackageInfo(apk.getPackageName(), 0);
						// same version as the installed package: sort by its enabled state
						if (apk.getVersionName() == null || p.versionName == null || apk.getVersionName().equals(p.versionName)) {
							if(apk.getVersionCode() == p.versionCode) {
								if(p.applicationInfo.enabled)
									installedList.add(apk);
								else
									notInstalledList.add(apk);
								// Skips the fallthrough add below, so a matched APK lands in only
								// one list.
								continue;
							}
						} 
						
					} catch (PackageManager.NameNotFoundException e) {
						// A package name with no installed package is logged and then falls
						// through to notInstalledList.
						Logger.logError("AppMgrApkManagerActivity",e.toString());
					}
					
					notInstalledList.add(apk);
					
				}
				
				Logger.logError("AppMgrApkManagerActivity", "onScanApkFinished end");
				
				// The scanner's list is emptied once every entry has been copied into one of the
				// two lists.
				apks.clear();
				installedList.trimToSize();
				notInstalledList.trimToSize();
				
				notInstalledPage.loadApkList(notInstalledList);
				installedPage.setInstalledList(installedList);
				
				setProgressShown(false);
				Logger.logError("AppMgrApkManagerActivity", "showProcessBar(false)");
			}
		});
		
		findViewById(R.id.title_bar_sequence).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final PopupMenuDialog dialog = new PopupMenuDialog(AppMgrApkManagerActivity_new.this);
				// Menu choices 1, 2 and 3 reach both pages as the same type code. The duplicates
				// choice instead marks duplicates in the not-installed page and resets the
				// installed page's selection.
				dialog.setUpdateListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						notInstalledPage.selectByType(1);
						installedPage.onSelectModeChanged(1);
						dialog.dismiss();
					}
				});
				dialog.setAboutListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						notInstalledPage.selectByType(2);
						installedPage.onSelectModeChanged(2);
						dialog.dismiss();
					}
				});
				dialog.setDamagedListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						notInstalledPage.selectByType(3);
						installedPage.onSelectModeChanged(3);
						dialog.dismiss();
					}
				});
				dialog.setDuplicateListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						notInstalledPage.markDuplicates();
						installedPage.resetSelection();
						dialog.dismiss();
					}
				});
				// show() comes before the two calls below, which look up the update and about
				// entries in the shown dialog and relabel them as newer and older.
				dialog.show();
				((TextView) dialog.findViewById(R.id.update)).setText(R.string.menu_newer);
				((TextView) dialog.findViewById(R.id.about)).setText(R.string.menu_older);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.appmgr_page_apk_manager_new;
	}
	@Override
	protected final void initTitle() {
		setTitle(R.string.item_label_apk_mgr);
	}

	@Override
	protected final Intent getBackIntent() {
		Logger.logInfo("AppMgrApkManagerActivity", "getOnBackPressedIntent");
		return null;
	}

	@Override
	public final void onItemChanged(ApkInfo item) {
		// Forwards a single changed item to the installed page; onItemsChanged does the same for a
		// batch.
		installedPage.onItemUpdated(item);
	}

	@Override
	public final void onItemsChanged(List<ApkInfo> apks) {
		installedPage.onItemsUpdated(apks);		
	}

	@Override
	public final void onSelectionReset() {
		installedPage.clearSelectionIfEmpty();
	}

	@Override
	public final void onApkAction(ApkInfo item) {
		// An APK action adds the item to the not-installed page.
		notInstalledPage.addItem(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK triggers an update, and it passes the request code to the not-installed
	    // page; every other result is ignored.
	    switch (resultCode) {
	    case Activity.RESULT_OK:
	    	notInstalledPage.postItemUpdate(requestCode);
	    	break;
	    default:
	    	break;
	    }
	}
	
}

/*
 * Shows two tab pages for moving apps, InternalAppMovePage and AppMoveSdcardPage, and acts as the
 * listener for both. Each callback forwards one event to one of the pages: a removed item is added
 * to the internal page, a removed package is reported to the SD card page as moved, a selection
 * reset resets the SD card page's size, and a refresh clears the internal page's selection.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.view.View;

import com.galdevio.ui.AbsTabPageActivity;
import com.galdevio.ui.UiStateManager;

import unnamed.AppItem;
import unnamed.AppMoveSdcardPage;
import unnamed.InternalAppMovePage;
import unnamed.Logger;

public class AppMgrMoveActivity extends AbsTabPageActivity implements
		InternalAppMovePage.MoveListener, AppMoveSdcardPage.MoveCallback {

	private InternalAppMovePage internalPage;
	private AppMoveSdcardPage sdcardPage;

	@Override
	protected final int getLayoutId() {
		return R.layout.appmgr_page_app_move;
	}

	@Override
	protected final void initTitle() {
		setTitle(R.string.item_label_move);
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug("AppMgrMoveActivity", "----onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Logger.logDebug("AppMgrMoveActivity", "onResume()");
		super.onResume();
		// Marks page 2 as current in the shared UI state each time the activity comes back to the
		// foreground.
		UiStateManager.getInstance(this).setCurrentPage(2);
	}

	@Override
	protected final void onCreatePages(AbsTabPageActivity.TabPageHolder tabpageholder) {
		View tabBtn = findViewById(R.id.tab_btn_app_internal);
		internalPage = new InternalAppMovePage(this, this);
		tabpageholder.addTab(tabBtn, internalPage);

		sdcardPage = new AppMoveSdcardPage(this, this);
		tabBtn = findViewById(R.id.tab_btn_app_sdcard);
		tabpageholder.addTab(tabBtn, sdcardPage);
	}

	@Override
	protected final Intent getBackIntent() {
		Logger.logDebug("AppMgrMoveActivity", "getOnBackPressedIntent");
		return null;
	}

	@Override
	public final void onItemRemoved(AppItem item) {
		internalPage.addPackage(item);
	}

	@Override
	public final void onPackageRemoved(AppItem item) {
		sdcardPage.onPackageMoved(item);
	}

	@Override
	public final void onSelectionReset() {
		sdcardPage.resetSize();
	}

	@Override
	public final void onRefresh() {
		internalPage.clearSelection();
	}

}

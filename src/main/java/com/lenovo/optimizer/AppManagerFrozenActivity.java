/*
 * Hosts two tab pages of apps, one built on FrozenAppsPage and one on FrozenAppPage, and relays
 * between them. The activity is the callback for both pages. A selection reported through
 * onAppSelected is passed to the FrozenAppsPage tab's addApp, and a restore reported through
 * onItemRestore goes to the FrozenAppPage tab's restoreItem.
 */
package com.lenovo.optimizer;

import android.content.Intent;

import com.galdevio.ui.AbsTabPageActivity;

import unnamed.AppItem;
import unnamed.FrozenAppPage;
import unnamed.FrozenAppsPage;

public class AppManagerFrozenActivity extends AbsTabPageActivity implements
		FrozenAppsPage.AppFrozenListener, FrozenAppPage.RestoreListener {

	private FrozenAppsPage notFrozenTab;
	private FrozenAppPage frozenTab;

	@Override
	protected final void onTabPageCreate(AbsTabPageActivity.TabPageHolder tabPageHolder) {
		// Both pages are built here, before any callback can reach them. Each page receives this
		// activity twice, once as its context and once as its listener.
		notFrozenTab = new FrozenAppsPage(this, this);
		frozenTab = new FrozenAppPage(this, this);
		
		tabPageHolder.addTab(findViewById(R.id.notfrozen_list_bar),
				notFrozenTab);
		tabPageHolder.addTab(findViewById(R.id.hasfrozen_list_bar),
				frozenTab);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.appmgr_page_apk_frozen;
	}

	@Override
	protected final void initListeners() {
		setTitle(R.string.item_label_apk_frozen);
	}

	@Override
	protected final Intent getTargetIntent() {
		return null;
	}
	
	@Override
	public final void onItemRestore(AppItem item) {
		frozenTab.restoreItem(item);
	}

	@Override
	public final void onAppSelected(AppItem item) {
		notFrozenTab.addApp(item);
	}
}

/*
 * Hosts three cleaning pages as tabs: cache, leftovers and system trash. It opens on the tab given
 * by the "Tabindex" extra, or 0 when the extra is absent. The cache page is kept in a field so
 * that onResume can ask it to reload whenever it is the visible tab.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.view.View;

import com.galdevio.ui.AbsTabPageActivity;

import unnamed.CachePage;
import unnamed.RemanentPage;
import unnamed.SystemTrashPage;

public class SysClearTrashActivity extends AbsTabPageActivity {
    
    @Override
    protected final int getContentLayoutId() {
        return R.layout.sysclear_main;
    }

    @Override
    protected final void initListeners() {
        this.setTitle(R.string.item_label_cache);
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }

    @Override
    protected final void initTabPages(AbsTabPageActivity.TabPageHolder tabpageholder) {
        // The tabs are added in the order cache, remanent, system, and this index selects among
        // them in that order.
        int startTabIndex = getIntent().getIntExtra("Tabindex", 0);
        View tabBtn = findViewById(R.id.tab_btn_cache);
        cacheTab = new CachePage(this);
        tabpageholder.addTab(tabBtn, cacheTab);
        tabBtn = findViewById(R.id.tab_btn_trash);
        tabpageholder.addTab(tabBtn, new RemanentPage(this));
        tabBtn = findViewById(R.id.tab_btn_system);
        tabpageholder.addTab(tabBtn, new SystemTrashPage(this));
        tabpageholder.setCurrentTab(startTabIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 缓存页为当前页时刷新缓存页
        if (getCurrentTabIndex() == 0) {
            cacheTab.onReady();
        }
    }
    
    /**
     * Set in initTabPages. onResume relies on it being set before the cache tab can be reloaded.
     */
    private CachePage cacheTab;
}

/*
 * Builds a tabbed screen on top of AbsActivity. onInitialize wraps R.id.tab_content in a
 * TabPageHolder, then calls the four tab hooks in turn so that a subclass can add its buttons and
 * pages. If no hook picked a tab, it selects tab 0. TabPageHolder keeps buttons and pages in two
 * parallel lists with the same index, and each button's click selects its own index. TitleBar
 * writes the activity's titleType, which onKeyDown reads, so the menu key opens dialog 2 only
 * after setType(1).
 */
package com.galdevio.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.optimizer.R;

import java.util.ArrayList;

/**
 * A screen of tabs: each tab button shows one ActivityPanel's content in the layout's
 * R.id.tab_content, the others are hidden. The first tab is shown unless the tab hook picks
 * another. Subclasses add their tabs in one of the tab hooks, which go by several names.
 */
public abstract class AbsTabPageActivity extends AbsActivity {

	/**
	 * Null until onInitialize runs, so getCurrentTabIndex needs onInitialize to have run first.
	 */
	private TabPageHolder holder;
	private TitleBar titleBar;
	/**
	 * Stays 0 until TitleBar.setType is called, so the menu key is passed on to the superclass by
	 * default.
	 */
	private int titleType;

	/**
	 * The tab buttons and their pages, in the order they were added. The page of the selected tab
	 * gets setLoading(true) and onReady(), the page it replaces setLoading(false).
	 */
	public static final class TabPageHolder {
		private final ViewGroup container;
		private final ArrayList<View> buttons = new ArrayList<View>();
		private final ArrayList<ActivityPanel> pages = new ArrayList<ActivityPanel>();
		/**
		 * -1 means no page has been shown yet; onInitialize checks it to decide whether to select
		 * tab 0.
		 */
		private int current = -1;

		TabPageHolder(ViewGroup container) {
			this.container = container;
		}

		public final void addTab(View tabButton, ActivityPanel page) {
			// Taken before the adds, so it is this pair's position in both lists; the click
			// listener captures it.
			final int index = pages.size();
			buttons.add(tabButton);
			pages.add(page);
			// Each page starts hidden; only setCurrentTab makes one visible.
			page.getContentView().setVisibility(View.GONE);
			container.addView(page.getContentView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tabButton.setSelected(false);
			tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
		}

		public final void clearTabs() {
			container.removeAllViews();
			buttons.clear();
			pages.clear();
			// With current back at -1, the next setCurrentTab(0) counts as a change and is not
			// ignored.
			current = -1;
		}

		public final void setCurrentTab(int index) {
			// Indexes out of range are ignored, and so is the tab already shown, so a second tap
			// on it does not call onReady again; on an empty holder nothing happens.
			if (index < 0 || index >= pages.size() || index == current)
				return;
			// The first selection has no previous page to hide.
			if (current >= 0) {
				buttons.get(current).setSelected(false);
				pages.get(current).getContentView().setVisibility(View.GONE);
				pages.get(current).setLoading(false);
			}
			current = index;
			buttons.get(index).setSelected(true);
			pages.get(index).getContentView().setVisibility(View.VISIBLE);
			// The new page gets setLoading(true) before onReady, after the old page was hidden and
			// given setLoading(false).
			pages.get(index).setLoading(true);
			pages.get(index).onReady();
		}
	}

	/**
	 * The title bar's kind: 1 is the main screen, which has no back button but a menu (the screen's
	 * dialog 2), opened from the bar's button and the menu key.
	 */
	public final class TitleBar {
		public final void setType(int type) {
			titleType = type;
			// The layout may lack a back button; then only the menu part applies.
			View back = findViewById(R.id.title_bar_back);
			if (back != null)
				back.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
			// Other types leave the title button's text and listener as they were.
			if (type == 1) {
				setTitleButtonText(R.string.menu);
				setTitleButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(2);
					}
				});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the main-screen type turns the menu key into the dialog; returning true consumes
		// the key.
		if (keyCode == KeyEvent.KEYCODE_MENU && titleType == 1) {
			showDialog(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		holder = new TabPageHolder((ViewGroup) findViewById(R.id.tab_content));
		initTabs(holder);
		onTabPageCreate(holder);
		onCreatePages(holder);
		initTabPages(holder);
		// If a hook already called setCurrentTab(2), current is 2 and the default is skipped.
		if (holder.current < 0)
			holder.setCurrentTab(0);
	}

	/** The tab hook; subclasses override it under one of these names. */
	protected void initTabs(TabPageHolder holder) {
	}

	protected void onTabPageCreate(TabPageHolder holder) {
	}

	protected void onCreatePages(TabPageHolder holder) {
	}

	protected void initTabPages(TabPageHolder holder) {
	}

	public final int getCurrentTabIndex() {
		// -1 while no tab has been selected.
		return holder.current;
	}

	public final TitleBar getTitleBar() {
		// Made on first use; later calls return the same bar.
		if (titleBar == null)
			titleBar = new TitleBar();
		return titleBar;
	}
}

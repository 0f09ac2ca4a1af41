/*
 * Builds the three pages from the given disk paths and adds one tab per page, tagged and labelled
 * with the page's title. As the pager's adapter it attaches a page's view when asked and detaches
 * it when dropped, using the view itself as the item key. As listener of both widgets it mirrors a
 * tab choice into the pager and a page change into the tab host. The constructor registers neither
 * listener, so the owner must set this object on both for the mirroring to run.
 */
package com.lenovo.optimizer.files.browser;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The file manager's pages in its pager, photos, audio and videos (tabs 0, 1 and 2), each with a
 * tab of the tab host named by its title: choosing a tab shows its page, and paging to a page
 * selects its tab.
 */
public final class TabPagerAdapter extends PagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {

	private final TabHost tabHost;
	private final ViewPager pager;
	/**
	 * Filled only in the constructor; its order is both the pager's position order and the tab
	 * order.
	 */
	private final List<BrowserBase> pages = new ArrayList<BrowserBase>();

	public TabPagerAdapter(TabHost tabHost, ViewPager pager, List<String> diskPaths) {
		this.tabHost = tabHost;
		this.pager = pager;
		final Context context = tabHost.getContext();
		pages.add(new PhotoGridPage(context, diskPaths));
		pages.add(new AudioBrowser(context, diskPaths));
		pages.add(new VideoBrowser(context, diskPaths));
		// The pages show in the pager: a tab's own content is an empty view.
		TabHost.TabContentFactory noContent = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		};
		for (BrowserBase page : pages) {
			tabHost.addTab(tabHost.newTabSpec(page.getTitle()).setIndicator(page.getTitle())
					.setContent(noContent));
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab index and pager position name the same page because the tabs were added in list
		// order.
		pager.setCurrentItem(tabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	/** A page makes its view once: one the pager dropped before is taken back. */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pages.get(position).createView(container);
		// addView throws when the view still has a parent, so a view handed back while still
		// attached is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

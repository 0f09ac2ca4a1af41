/*
 * Shows a file browser for one or more disk paths as tabs backed by a swipeable pager and picks
 * the starting tab from the launching intent. The intent must carry a "diskpath" string list and a
 * "type" string. TabPagerAdapter listens to both the TabHost and the ViewPager, so switching
 * either one moves the other.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TabHost;

import com.galdevio.ui.AbsActivity;
import com.lenovo.optimizer.files.browser.TabPagerAdapter;

import java.util.List;

public class FileManagerActivity extends AbsActivity {

	private TabPagerAdapter pagerAdapter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Saved under "tab" so that onInitialize can restore the same tab after the activity is
		// recreated.
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.file_manager_main;
	}

	@Override
	protected final void initTitle() {
		setTitle(R.string.sdcard_title);
	}

	@Override
	protected final void onInitialize(Bundle savedInstanceState) {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		List<String> diskpath = bundle.getStringArrayList("diskpath");
		String type = bundle.getString("type");
		pagerAdapter = new TabPagerAdapter(tabHost, viewPager, diskpath);
		tabHost.setOnTabChangedListener(pagerAdapter);
		viewPager.setOnPageChangeListener(pagerAdapter);
		viewPager.setAdapter(pagerAdapter);
		// The restored tab is applied first, so a recognised type below overrides it: "photo"
		// selects tab 0, "audio" tab 1 and "video" tab 2, while any other type keeps the restored
		// or default tab.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		if (type.equals("audio")) {
			tabHost.setCurrentTab(1);
		} else if (type.equals("photo")) {
			tabHost.setCurrentTab(0);
		} else if (type.equals("video")) {
			tabHost.setCurrentTab(2);
		}
	}

	@Override
	protected final Intent getBackIntent() {
		return null;
	}

}

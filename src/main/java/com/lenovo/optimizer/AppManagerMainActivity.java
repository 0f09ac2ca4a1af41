/*
 * Shows user and system app pages as two tabs, and a title-bar button switches both pages between
 * display modes 0 and 1. The mode is kept in the private preference file "appmanager_setting"
 * under "appmgr_sequence". It is read when the tabs are created, flipped and saved on each click,
 * and reset to 0 in onDestroy, so a new instance of the activity always opens in mode 0. After
 * each flip, both pages are told to reload with the new mode.
 */
package com.lenovo.optimizer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galdevio.ui.AbsTabPageActivity;

import unnamed.Logger;

public class AppManagerMainActivity extends AbsTabPageActivity {

	private UserAppPage userAppTab;
	private SystemAppPage systemAppTab;

	/**
	 * Holds the current display mode, 0 or 1. It is written together with the stored preference
	 * and chooses which drawable the title-bar button shows.
	 */
	private int sequenceMode = 0;
	private View sequenceBar;
	private ImageView sequenceButton;
	private SharedPreferences settings;

	@Override
	protected final int getLayoutId() {
		return R.layout.app_manager_main;
	}

	@Override
	protected final void initListeners() {
		setTitle(R.string.item_label_app_installed);
	}

	@Override
	protected final Intent getTargetIntent() {
		return null;
	}

	@Override
	protected final void onTabPageCreate(AbsTabPageActivity.TabPageHolder tabPageHolder) {
		settings = getAndroidContext().getSharedPreferences("appmanager_setting", Context.MODE_PRIVATE);
		sequenceMode = settings.getInt("appmgr_sequence", 0);
		Logger.logDebug("AppManagerMainActivity",
				"onTabPageCreate appSequenceFlag : " + sequenceMode);

		userAppTab = new UserAppPage(this, sequenceMode);
		View view = findViewById(R.id.tab_btn_user_app);
		tabPageHolder.addTab(view, userAppTab);

		systemAppTab = new SystemAppPage(this, sequenceMode);
		view = findViewById(R.id.tab_btn_system_app);
		tabPageHolder.addTab(view, systemAppTab);

		sequenceBar = findViewById(R.id.title_bar_sequence);
		sequenceButton = (ImageView) findViewById(R.id.title_bar_sequence_btn);
		// Mode 0 shows the grid drawable and mode 1 shows the list drawable, which matches what
		// onClick sets after each flip.
		if (0 == sequenceMode) {
			sequenceButton.setBackgroundResource(R.drawable.seq_grid);
		} else {
			sequenceButton.setBackgroundResource(R.drawable.seq_list);
		}
		sequenceBar.setOnClickListener(sequenceClickListener);

	}
	View.OnClickListener sequenceClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			settings = getAndroidContext().getSharedPreferences("appmanager_setting",
					Context.MODE_PRIVATE);
			// The stored value, not the field, decides the flip. For example, a stored 0 sets mode
			// 1, shows the list drawable and saves 1.
			int sequenceFlag = settings.getInt("appmgr_sequence", 0);
			Logger.logDebug("AppManagerMainActivity",
					"appSequenceListener appSequenceFlag old : " + sequenceMode);
			if (0 == sequenceFlag) {
				sequenceMode = 1;
				sequenceButton.setBackgroundResource(R.drawable.seq_list);
				settings.edit().putInt("appmgr_sequence", 1).commit();
			} else {
				sequenceMode = 0;
				sequenceButton.setBackgroundResource(R.drawable.seq_grid);
				settings.edit().putInt("appmgr_sequence", 0).commit();
			}
			Logger.logDebug("AppManagerMainActivity",
					"appSequenceListener appSequenceFlag new : " + sequenceMode);

			// Both pages reload immediately with the new mode. The true flag and the final 0 are
			// passed through as they stand.
			userAppTab.initView(sequenceMode, true);
			systemAppTab.loadApps(sequenceMode, true, 0);
		}
	};

	@Override
	public void onRestart() {
		// Reloads the system page when the activity returns to the foreground, passing 1 as the
		// last argument where the toggle passes 0.
		systemAppTab.loadApps(sequenceMode, true, 1);
		super.onRestart();
	}

	@Override
	protected void onDestroy() {

		Log.d("jdoe", "onDestroy");
		settings = getAndroidContext().getSharedPreferences("appmanager_setting", Context.MODE_PRIVATE);
		// Resetting the preference here is why every later onTabPageCreate reads mode 0.
		settings.edit().putInt("appmgr_sequence", 0).commit();
		super.onDestroy();
	}
}

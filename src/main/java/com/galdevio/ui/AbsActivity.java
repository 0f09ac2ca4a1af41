/*
 * Base screen that sets its content from a layout hook, detects which title layout that content
 * uses, and sends title, progress and back handling to whichever views it has. onCreate works in a
 * fixed order: analytics helper, content view, title detection, back-button wiring, initListeners,
 * then the subclass's onInitialize, so both hooks run with the views already in place. The paused
 * flag is set in onPause and onStop and cleared in onStart, onRestart and onResume, and the
 * title-bar back button ignores clicks while it is set. onPause and onResume report the screen to
 * the analytics tracker.
 */
package com.galdevio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.optimizer.R;

import java.util.concurrent.atomic.AtomicBoolean;

import galdevio.app.GaldevioActivity;

import unnamed.AnalyticsHelper;

public abstract class AbsActivity extends GaldevioActivity {

	/**
	 * Set once in onCreate; true picks the title_bar_* views in the title setters, false picks
	 * txt_title and title_set.
	 */
	private boolean hasTitleBar = false;
	private AnalyticsHelper appHelper;
	AtomicBoolean paused = new AtomicBoolean(false);

	/**
	 * The layout, title and back hooks. Some screens override them under other names
	 * (getLayoutId, initTitle, getTargetIntent), which these call.
	 */
	protected int getContentLayoutId() {
		return getLayoutId();
	}

	protected int getLayoutId() {
		// onCreate passes the layout hook's result straight to setContentView, so each subclass
		// overrides this or getContentLayoutId.
		return 0;
	}

	protected abstract void onInitialize(final Bundle savedInstanceState);

	protected void initListeners() {
		initTitle();
	}

	protected void initTitle() {
	}

	protected Intent getBackIntent() {
		return getTargetIntent();
	}

	protected Intent getTargetIntent() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appHelper = AnalyticsHelper.getInstance(this);
		setContentView(getContentLayoutId());
		// Must come after setContentView, since findViewById searches the layout just set.
		hasTitleBar = findViewById(R.id.title) != null;
		View view = findViewById(R.id.title_bar_back);
		if (view != null)
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!paused.get())
						onBackPressed();
				}
			});
		initListeners();
		onInitialize(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused.set(true);
		AnalyticsTracker.getInstance().trackPause(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		paused.set(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		paused.set(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		paused.set(false);
	}

	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
		paused.set(false);
	}

	@Override
	public void onBackPressed() {
		// The screen the subclass names, if any, opens as this one closes.
		Intent backIntent = getBackIntent();
		if (backIntent != null)
			startActivity(backIntent);
		super.onBackPressed();
		finish();
		// Called right after finish so the slide animation applies to this screen's exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public final void setProgressShown(boolean shown) {
		View c = findViewById(R.id.progressBarEx);
		// A ProgressBarEx swaps places with R.id.content, or with R.id.content_layout when that is
		// absent; an ImageAnimLayout is simply shown or hidden. Any other view, or none, leaves
		// the screen unchanged.
		if (c instanceof ProgressBarEx) {
			ProgressBarEx pbe = ((ProgressBarEx) findViewById(R.id.progressBarEx));
			if (pbe != null) {
				pbe.setShown(shown);
				View contentView = findViewById(R.id.content);
				if (contentView != null) {
					if (shown)
						contentView.setVisibility(View.INVISIBLE);
					else
						contentView.setVisibility(View.VISIBLE);
				} else {
					contentView = findViewById(R.id.content_layout);
					if (contentView != null) {
						if (shown)
							contentView.setVisibility(View.INVISIBLE);
						else
							contentView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (c instanceof ImageAnimLayout) {
			if (shown)
				c.setVisibility(View.VISIBLE);
			else
				c.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if (!hasTitleBar) {
			TextView tv = (TextView) findViewById(R.id.txt_title);
			tv.setText(title);
		} else {
			TextView tv = ((TextView) findViewById(R.id.title_bar_title));
			tv.setText(title);
		}
	}

	@Override
	public void setTitle(int resId) {
		if (!hasTitleBar) {
			TextView tv = (TextView) findViewById(R.id.txt_title);
			if (tv != null) {
				tv.setText(resId);
			}
		} else {
			TextView tv = (TextView) findViewById(R.id.title_bar_title);
			if (tv != null) {
				tv.setText(resId);
			}
		}
	}

	public final void setTitleButtonText(int resId) {
		// Without the title-bar layout this call does nothing.
		if (hasTitleBar) {
			findViewById(R.id.title_bar_set_btn).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.title_bar_set_btn)).setText(resId);
		}
	}

	public final void setTitleButtonListener(View.OnClickListener l) {
		if (!hasTitleBar) {
			ImageView iv = ((ImageView) findViewById(R.id.title_set));
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(l);
		} else {
			View bu = findViewById(R.id.title_bar_set_btn);
			bu.setVisibility(View.VISIBLE);
			bu.setOnClickListener(l);
		}
	}

}

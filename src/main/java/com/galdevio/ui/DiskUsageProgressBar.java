/*
 * Compound view that inflates its own layout and shows disk usage as a progress bar with a
 * percentage label.
 */
package com.galdevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.optimizer.R;

/**
 * 磁盘使用率(已使用占总容量的比率）
 */
public class DiskUsageProgressBar extends LinearLayout {

	private ProgressBar progressBar;
	private TextView progressText;
	private TextView summaryText;

	public DiskUsageProgressBar(Context context) {
		super(context);
		initViews(context);
	}

	public DiskUsageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflated with this view as root, so the layout's views become its children and the
		// lookups below search them.
		View v = LayoutInflater.from(context).inflate(R.layout.progressbar_diskusage, this);
		progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
		progressText = (TextView) v.findViewById(R.id.progress_text);
		summaryText = (TextView) v.findViewById(R.id.summary_text);
	}

	/**
	 * 设置使用率
	 * 
	 * @param progressInt
	 *            磁盘已使用(% used)
	 */
	public final void setUsagePercent(int progressInt) {
		// Clamped to the bar's range so label and bar agree: 130 with a max of 100 shows 100%, and
		// -5 shows 0%.
		if (progressInt < 0)
			progressInt = 0;
		if (progressInt > progressBar.getMax())
			progressInt = progressBar.getMax();
		progressBar.setProgress(progressInt);
		progressText.setText(progressInt + "%");
	}

}

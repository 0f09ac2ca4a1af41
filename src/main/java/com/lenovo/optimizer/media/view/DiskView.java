/*
 * A compound view for one storage volume: a title with sizes, a percentage bar chart and four
 * category entries (music, photos, video and other files), each with a coloured swatch. Clicks on
 * the chart, on the entries and on the disk button all go to one listener. That listener passes
 * the clicked view's id to the OnDiskSelectedListener, so the receiver can tell the sources apart.
 * setPath stores the volume path, and getPaths expands it through StoragePathUtils.
 */
package com.lenovo.optimizer.media.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.optimizer.R;
import com.lenovo.optimizer.media.PercentageBarChart;

import java.util.ArrayList;
import java.util.Collection;

import unnamed.StoragePathUtils;

public class DiskView extends LinearLayout {

	private EntryView musicEntry;
	private EntryView videoEntry;
	private EntryView photoEntry;
	private EntryView fileEntry;
	private View itemView;

	private PercentageBarChart chart = null;
	private DiskViewTitle titleView;
	private View buttonView;
	private String path;
	private int buttonWidth;
	private int buttonHeight;

	private ImageView arrowView = null;

	/**
	 * Clicks are ignored until setListener has been called; the id tells which child view was
	 * clicked.
	 */
	private final OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (listener != null) {
				listener.onSelected(DiskView.this, id);
			}
		}
	};

	public interface OnDiskSelectedListener {
		void onSelected(DiskView disk, int id);
	}

	private OnDiskSelectedListener listener;

	/**
	 * Inflates nothing; only the constructor that takes attributes sets up the children and their
	 * listeners.
	 */
	public DiskView(Context context) {
		super(context);
	}

	public DiskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflation, size lookups and all child wiring run inside this block, and the layout is
		// inflated into this view itself.
		if (chart == null) {
			inflate(context, R.layout.disktotalview, this);
			// The dimension values are truncated to whole pixels and used as each swatch's
			// intrinsic size.
			buttonWidth = (int) getResources().getDimension(R.dimen.device_memory_usage_button_width);
			buttonHeight = (int) getResources().getDimension(R.dimen.device_memory_usage_button_height);
			chart = (PercentageBarChart) findViewById(R.id.percentage_bar_chart111);
			chart.setOnClickListener(clickListener);
			itemView = findViewById(R.id.itemview);
			musicEntry = (EntryView) findViewById(R.id.entry_music);
			musicEntry.setName(getResources().getString(R.string.sdcard_audio_usage));
			musicEntry.setImage(createColorDrawable(buttonWidth, buttonHeight, getResources().getColor(R.color.memory_music)));
			musicEntry.setOnClickListener(clickListener);
			photoEntry = (EntryView) findViewById(R.id.entry_photo);
			photoEntry.setName(getResources().getString(R.string.sdcard_dcim_usage));
			photoEntry.setImage(createColorDrawable(buttonWidth, buttonHeight, getResources().getColor(R.color.memory_dcim)));
			photoEntry.setOnClickListener(clickListener);
			videoEntry = (EntryView) findViewById(R.id.entry_video);
			videoEntry.setName(getResources().getString(R.string.sdcard_video_usage));
			videoEntry.setImage(createColorDrawable(buttonWidth, buttonHeight, getResources().getColor(R.color.memory_video)));
			videoEntry.setOnClickListener(clickListener);
			fileEntry = (EntryView) findViewById(R.id.entry_file);
			fileEntry.setName(getResources().getString(R.string.sdcard_file_usage));
			fileEntry.setImage(createColorDrawable(buttonWidth, buttonHeight, getResources().getColor(R.color.memory_file)));
			fileEntry.setOnClickListener(clickListener);
			this.titleView = (DiskViewTitle) findViewById(R.id.disktitle);
			this.buttonView =findViewById(R.id.diskbutton);
			buttonView.setOnClickListener(clickListener);
			arrowView=(ImageView)findViewById(R.id.jiantoubutton);
		}
	}

	public final void setListener(OnDiskSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds a plain filled rectangle in the given colour; its intrinsic size decides how large
	 * the ImageView shows it.
	 */
	private static ShapeDrawable createColorDrawable(int w, int h, int color) {
		final ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.setIntrinsicHeight(h);
		drawable.setIntrinsicWidth(w);
		final Paint paint = drawable.getPaint();
		paint.setColor(color);
		return drawable;
	}

	/**
	 * The first argument goes to the title's name text and the second to its size text.
	 */
	public final void setSizes(CharSequence total, CharSequence given) {
		titleView.setName(total);
		titleView.setSize(given);
	}

	public final void setPath(String path) {
		this.path = path;
	}

	/**
	 * A volume path that shows under other paths too expands to all of them, and getAliases must
	 * return an ArrayList or the cast throws. Any other path comes back as a one-item list.
	 */
	public final ArrayList<String> getPaths() {
		ArrayList<String> paths;
		if (StoragePathUtils.hasAliases(StoragePathUtils.resolvePath(path))) {
			// resolvePath is called a second time to get the key for the alias lookup.
			String deviceName = StoragePathUtils.resolvePath(path);
			paths = (ArrayList<String>) StoragePathUtils.getAliases(deviceName);
		} else {
			// The stored path goes in unchanged, without being resolved.
			paths = new ArrayList<String>();
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Forwarded to the chart, which resets its animation and redraws.
	 */
	public final void setSegments(Collection<PercentageBarChart.Segment> segments) {
		chart.setSegments(segments);
	}

	public final EntryView getMusicEntry() {
		return musicEntry;
	}

	public final EntryView getVideoEntry() {
		return videoEntry;
	}

	public final EntryView getPhotoEntry() {
		return photoEntry;
	}

	public final EntryView getFileEntry() {
		return fileEntry;
	}

	public final View getItemView() {
		return itemView;
	}
	
	public final ImageView getArrowView() {
		return arrowView;
	}

}

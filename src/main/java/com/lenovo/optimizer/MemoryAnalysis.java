/*
 * Shows how two storage volumes are used, the primary external storage labelled internal and the
 * moveable storage labelled external, each as a DiskView with a percentage bar chart and per-media
 * sizes. init and onReady both run the same sequence. First initDiskViews reads each volume's
 * total and free bytes and shows or hides its view, then updateSizeLabels builds the size
 * captions, and then loadStorageStats queries MediaStore for audio, image and video sizes and
 * builds the chart. The order matters because the captions and chart fractions come from the
 * totals read in the first step.
 */
package com.lenovo.optimizer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;

import com.galdevio.ui.ActivityPanel;
import com.lenovo.optimizer.media.DiskUsageActivity;
import com.lenovo.optimizer.media.PercentageBarChart;
import com.lenovo.optimizer.media.view.DiskView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.app.GaldevioActivity;

import unnamed.HighlightText;
import unnamed.StoragePathUtils;

public class MemoryAnalysis extends ActivityPanel {
	private DiskView internalDiskView = null;
	private DiskView externalDiskView = null;
	private DiskView spareDiskView = null;
	private View noSdCardView;
	/**
	 * Byte counts from the volume stats, set in initDiskViews and 0 while a volume is unavailable.
	 */
	private long internalTotal;
	private long internalFree;
	private long externalTotal;
	private long externalFree;
	/**
	 * Human-readable sizes from formatSize. The Other fields hold the whole used space, not the
	 * space left after media.
	 */
	private String internalAudioSize;
	private String internalImageSize;
	private String internalVideoSize;
	private String internalOtherSize;
	private String externalAudioSize;
	private String externalImageSize;
	private String externalVideoSize;
	private String externalOtherSize;
	/**
	 * The lists are reused: loadStorageStats clears and refills the internal and external ones on
	 * every load.
	 */
	private Collection<PercentageBarChart.Segment> internalChartSegments;
	private Collection<PercentageBarChart.Segment> spareChartSegments;
	private Collection<PercentageBarChart.Segment> externalChartSegments;
	private Collection<PercentageBarChart.Segment> unusedChartSegments;

	public MemoryAnalysis(GaldevioActivity activity) {
		super(activity);
	}

	/**
	 * Created once, by the first initDiskViews call, and attached to both disk views.
	 */
	private DiskView.OnDiskSelectedListener diskClickListener = null;
	private Handler handler = null;

	@Override
	public final void init() {
		inflateContent(R.layout.memory_analysis);
		internalChartSegments = new ArrayList<PercentageBarChart.Segment>();
		spareChartSegments = new ArrayList<PercentageBarChart.Segment>();
		externalChartSegments = new ArrayList<PercentageBarChart.Segment>();
		unusedChartSegments = new ArrayList<PercentageBarChart.Segment>();
		internalDiskView = (DiskView) findContentView(R.id.sd1);
		internalDiskView.setPath(StorageVolumes.getExternalStorage().getPath());
		externalDiskView = (DiskView) getContentView().findViewById(R.id.sd2);
		// The external volume's detail list starts collapsed; initDiskViews may also collapse the
		// internal one.
		externalDiskView.getItemView().setVisibility(View.GONE);
		externalDiskView.setPath(StorageVolumes.getMoveableStorage().getPath());
		noSdCardView = getContentView().findViewById(
				R.id.nosdcard);
		initDiskViews();

		// Entry size colours are the same colours used for the matching chart segments in
		// loadStorageStats, so each entry can be read against its bar.
		internalDiskView.getMusicEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_music));
		internalDiskView.getPhotoEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_dcim));
		internalDiskView.getVideoEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_video));
		internalDiskView.getFileEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_file));

		externalDiskView.getMusicEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_music));
		externalDiskView.getPhotoEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_dcim));
		externalDiskView.getVideoEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_video));
		externalDiskView.getFileEntry().setSizeColor(
				getActivityResources().getColor(R.color.memory_file));

		// Runs after initDiskViews so that the totals used by the captions and the chart have
		// already been read.
		updateSizeLabels();
		loadStorageStats();
	}

	private String formatSize(long bytes) {
		// Formats a byte count with the platform's locale-aware file-size formatter.
		return Formatter.formatFileSize(getAndroidContext(), bytes);
	}

	private void updateSizeLabels() {
		// A total is 0 while its volume is not available, and then no label is set.
		if (internalTotal > 0) {
			// The caption puts the formatted total and free sizes into a string resource and
			// highlights them with the highlight colour.
			String internalSizes = getAndroidContext().getString(
					R.string.sdcard_inline_size, formatSize(internalTotal),
					formatSize(internalFree));
			HighlightText internalSizesText = new HighlightText(internalSizes,
					getActivityResources().getColor(R.color.highlight));
			if (internalDiskView == null) {
				internalDiskView = (DiskView) findContentView(R.id.sd1);
				internalDiskView.setListener(diskClickListener);
			}
			internalDiskView.setSizes(
					getAndroidContext().getString(R.string.sdcard_inline),
					internalSizesText.getText());
		}
		if (externalTotal > 0) {
			String externalSizes = getAndroidContext().getString(
					R.string.sdcard_external_size, formatSize(externalTotal),
					formatSize(externalFree));
			HighlightText externalSizesText = new HighlightText(externalSizes,
					getActivityResources().getColor(R.color.highlight));
			if (externalDiskView == null) {
				externalDiskView = (DiskView) findContentView(R.id.sd2);
				externalDiskView.setListener(diskClickListener);
			}
			externalDiskView.setSizes(
					getAndroidContext().getString(R.string.sdcard_external),
					externalSizesText.getText());
		}
		// The no-SD-card notice appears only when neither volume reported a size.
		noSdCardView.setVisibility(internalTotal == 0 && externalTotal == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected final void onReady() {
		super.onReady();
		// Repeats the init sequence so the sizes reflect any volume mounted or removed since the
		// panel was built; the listener is not created again.
		initDiskViews();
		updateSizeLabels();
		loadStorageStats();
	}

	private void initDiskViews() {
		if (diskClickListener == null) {
			diskClickListener = new DiskView.OnDiskSelectedListener() {

				@Override
				public final void onSelected(DiskView view, int id) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					Class<?> activity = FileManagerActivity.class;
					// Music, photo and video pass a type string that FileManagerActivity uses to
					// pick its starting tab. The file entry opens DiskUsageActivity instead and
					// passes no type.
					switch (id) {
					case R.id.entry_music:
						Log.d("yhh", "entry_music");
						bundle.putString("type", "audio");
						break;
					case R.id.entry_photo:
						Log.d("yhh", "entry_photo");
						bundle.putString("type", "photo");
						break;
					case R.id.entry_video:
						bundle.putString("type", "video");
						break;
					case R.id.entry_file:
						activity = DiskUsageActivity.class;
						break;
					case R.id.diskbutton:
						toggleDiskDetails(view);
						break;
					case R.id.percentage_bar_chart111:
						toggleDiskDetails(view);
						break;
					default:
						break;
					}

					// The disk button and the bar chart only toggle the detail list. The other
					// entries launch an activity with the view's paths under "diskpath", sliding
					// in from the right.
					if (id != R.id.diskbutton
							&& id != R.id.percentage_bar_chart111) {
						ArrayList<String> paths = view.getPaths();
						bundle.putStringArrayList("diskpath", paths);
						intent.putExtras(bundle);
						intent.setClass(getAndroidContext(), activity);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.slide_in_right, R.anim.slide_out_left);
					}

				}
			};

		}

		StorageVolumes internal = StorageVolumes.getExternalStorage();
		if (internal.isAvailable()) {
			// Totals are read while a volume is available, and are 0 while it is not, so a
			// volume that went away is hidden.
			internalTotal = internal.getStats().getTotalBytes();
			internalFree = internal.getStats().getAvailableBytes();
		} else {
			internalTotal = 0;
			internalFree = 0;
		}
		if (internalDiskView == null)
			internalDiskView = (DiskView) findContentView(R.id.sd1);
		internalDiskView.setVisibility(internalTotal == 0 ? View.GONE : View.VISIBLE);

		StorageVolumes external = StorageVolumes.getMoveableStorage();
		if (external.isAvailable()) {
			externalTotal = external.getStats().getTotalBytes();
			externalFree = external.getStats().getAvailableBytes();
		} else {
			externalTotal = 0;
			externalFree = 0;
		}
		if (externalDiskView == null)
			externalDiskView = (DiskView) findContentView(R.id.sd2);
		externalDiskView.setVisibility(externalTotal == 0 ? View.GONE : View.VISIBLE);
		// with both volumes present, start with their detail lists collapsed
		if (externalTotal > 0 && internalTotal > 0) {
			internalDiskView.getItemView().setVisibility(View.GONE);
			internalDiskView.getArrowView().setImageResource(
					R.drawable.allitembutton);

			externalDiskView.getItemView().setVisibility(View.GONE);
			externalDiskView.getArrowView().setImageResource(
					R.drawable.allitembutton);

		}
	}

	/**
	 * Flips the detail list between hidden and shown and swaps the arrow icon to match. A list in
	 * any other visibility state is left as it is.
	 */
	public static void toggleDiskDetails(DiskView diskview) {
		Log.d("yhh", "yincang");
		if (diskview.getItemView().getVisibility() == View.GONE) {
			diskview.getArrowView().setImageResource(
					R.drawable.allitembuttonopen);
			diskview.getItemView().setVisibility(View.VISIBLE);
		} else if (diskview.getItemView().getVisibility() == View.VISIBLE) {
			diskview.getArrowView().setImageResource(R.drawable.allitembutton);
			diskview.getItemView().setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps a selection string and its arguments together while sumMediaSize builds them.
	 */
	private final class MediaSelection {
		String selection;
		String[] selectionArgs;
	}

	@Override
	public final void setLoading(final boolean flag) {

	}

	/**
	 * Returns the summed _size of rows in uri whose path contains any include path and none
	 * of the exclude paths. Example: includes "/a" and "/b" with exclude "/c" give "_data like ?
	 * or _data like ? and _data not like ?" with args "%/a%", "%/b%", "%/c%". SQL binds AND
	 * tighter than OR, so with several include paths the exclusions attach to the last one only.
	 * The calls here pair exclusions with a single include path.
	 */
	private long sumMediaSize(Uri uri, List<String> excludePaths,
			String... includePaths) {
		MediaSelection mediaSelection = new MediaSelection();
		mediaSelection.selection = MediaStore.MediaColumns.DATA + " like ?";
		mediaSelection.selectionArgs = null;
		if (excludePaths != null) {
			// The argument array holds the include paths first and the exclusions after them,
			// which matches the order of the ? placeholders in the selection.
			mediaSelection.selectionArgs = new String[includePaths.length
					+ excludePaths.size()];
		} else {
			mediaSelection.selectionArgs = new String[includePaths.length];
		}

		int count = 0;
		for (int j = 0; j < includePaths.length; j++) {
			if (j > 0) {
				mediaSelection.selection += " or " + MediaStore.MediaColumns.DATA
						+ " like ?";
			}
			mediaSelection.selectionArgs[j] = "%" + includePaths[j] + "%";
			// count ends at the number of include paths, which is the slot where the first
			// exclusion argument goes.
			count = j + 1;
		}

		if (excludePaths != null) {
			for (String excludePath : excludePaths) {
				mediaSelection.selection += " and " + MediaStore.MediaColumns.DATA
						+ " not like ?";
				mediaSelection.selectionArgs[count] = "%" + excludePath + "%";
				count++;
			}
		}

		// The sum(_size) projection makes the provider return one aggregate row, so the loop keeps
		// that single value; a null cursor leaves the total at 0.
		Cursor cursor = getAndroidContext().getContentResolver().query(
				uri, new String[] { "sum(_size) as sum_size" },
				mediaSelection.selection, mediaSelection.selectionArgs,
				null);
		long totalSize = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				totalSize = cursor.getLong(cursor
						.getColumnIndex("sum_size"));
			}
			cursor.close();
		}

		// also count .flv, .rmvb and .f4v files from the files table
		if ((Integer
				.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				&& (uri
						.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))) {
			// The files-table query puts the path selection in parentheses and ANDs it with three
			// extension patterns, so every extension applies to the whole path filter. The
			// extension arguments fill the last three slots. With one include and one exclude, the
			// array is [include, exclude, %.f4v, %.rmvb, %.flv], matching the placeholders in
			// order.
			Uri filesUri = Uri
					.parse("content://media/external/file");
			String[] filesArgs = new String[3 + mediaSelection.selectionArgs.length];
			System.arraycopy(mediaSelection.selectionArgs, 0, filesArgs, 0,
					mediaSelection.selectionArgs.length);
			filesArgs[(-1 + filesArgs.length)] = "%.flv";
			filesArgs[(-2 + filesArgs.length)] = "%.rmvb";
			filesArgs[(-3 + filesArgs.length)] = "%.f4v";
			Log.d("yhh", "selection2.selection = " + mediaSelection.selection);
			cursor = getAndroidContext()
					.getContentResolver()
					.query(filesUri,
							new String[] { "sum(_size) as sum_size" },
							"(" + mediaSelection.selection
									+ ") and ( _data  like ? or  _data  like ? or  _data  like ?)",
							filesArgs, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Added to the media-table sum rather than replacing it.
					totalSize += cursor.getLong(cursor
							.getColumnIndex("sum_size"));
				}

				cursor.close();

			}
		}
		return totalSize;
	}

	/**
	 * Computes the media sums for each volume, then fills the chart segments and entry sizes. It
	 * relies on the totals that initDiskViews has already read.
	 */
	private void loadStorageStats() {
		Log.d("yhh", "initData");
		List<String> excludePaths = null;
		StorageVolumes external = StorageVolumes.getMoveableStorage();
		if (external.isAvailable()) {
			// When the moveable volume is present, every alias of its resolved path becomes an
			// exclusion. Media whose path contains any alias is then left out of the internal
			// sums, even if that path also contains the internal path.
			excludePaths = StoragePathUtils.getAliases(StoragePathUtils.resolvePath(external.getPath()));
		}
		String innerpath = StorageVolumes.getExternalStorage().getPath();

		Log.d("yhh", "path innner = " + innerpath);
		long audiosize = sumMediaSize(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				excludePaths, innerpath);
		long imagesize = sumMediaSize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				excludePaths, innerpath);
		long videosize = sumMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				excludePaths, innerpath);
		// The file entry shows this whole used size, while otherFileSize below is the used space
		// minus the three media sums.
		long usedSize = internalTotal - internalFree;
		internalAudioSize = formatSize(audiosize);
		internalImageSize = formatSize(imagesize);
		internalVideoSize = formatSize(videosize);
		internalOtherSize = formatSize(usedSize);
		long otherFileSize = internalTotal - internalFree - audiosize
				- imagesize - videosize;
		// Segments are fractions of the total, in the order image, audio, video, other, free. With
		// 16 GB total, 6 GB free and 1, 2 and 3 GB of audio, image and video, they come to 0.125,
		// 0.0625, 0.1875, 0.25 and 0.375, which sum to 1.
		internalChartSegments.clear();
		internalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * imagesize) / internalTotal, getActivityResources()
						.getColor(R.color.memory_dcim)));
		internalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * audiosize) / internalTotal, getActivityResources()
						.getColor(R.color.memory_music)));
		internalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * videosize) / internalTotal, getActivityResources()
						.getColor(R.color.memory_video)));
		internalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * otherFileSize) / internalTotal, getActivityResources()
						.getColor(R.color.memory_file)));
		internalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * internalFree) / internalTotal, getActivityResources()
						.getColor(R.color.gray1)));
		// The view is looked up and given the listener again on every load, so it has the listener
		// even when updateSizeLabels skipped that step.
		internalDiskView = (DiskView) findContentView(R.id.sd1);
		internalDiskView.setListener(diskClickListener);
		internalDiskView.setSegments(internalChartSegments);
		internalDiskView.getMusicEntry().setSize(internalAudioSize);
		internalDiskView.getPhotoEntry().setSize(internalImageSize);
		internalDiskView.getVideoEntry().setSize(internalVideoSize);
		internalDiskView.getFileEntry().setSize(internalOtherSize);

		Log.d("yhh", "initData_exteral");

		String externalpath = StorageVolumes.getMoveableStorage().getPath();
		String resolvedExternalPath = StoragePathUtils.resolvePath(externalpath);
		// Starts with the raw path. When the resolved path has aliases, toArray replaces it,
		// reusing this one-slot array for a single alias or allocating a new one for more. No
		// exclusions are passed here, so several alias paths are simply ORed together.
		String[] externalPaths = new String[] { externalpath };
		if (StoragePathUtils.hasAliases(resolvedExternalPath)) {
			List<String> aliases = StoragePathUtils.getAliases(resolvedExternalPath);
			externalPaths = aliases.toArray(externalPaths);
		}
		long externalaudiosize = sumMediaSize(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, externalPaths);
		long externalimagesize = sumMediaSize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, externalPaths);
		long externalvideosize = sumMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, externalPaths);
		long externalUsedSize = externalTotal - externalFree;
		externalAudioSize = formatSize(externalaudiosize);
		externalImageSize = formatSize(externalimagesize);
		externalVideoSize = formatSize(externalvideosize);
		externalOtherSize = formatSize(externalUsedSize);
		// Same split as for the internal volume: the chart's file segment leaves out media, while
		// the file entry shows all used space.
		long externalOtherFileSize = externalTotal - externalFree - externalaudiosize
				- externalimagesize - externalvideosize;
		externalChartSegments.clear();
		externalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * externalimagesize) / externalTotal, getActivityResources()
						.getColor(R.color.memory_dcim)));
		externalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * externalaudiosize) / externalTotal, getActivityResources()
						.getColor(R.color.memory_music)));
		externalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * externalvideosize) / externalTotal, getActivityResources()
						.getColor(R.color.memory_video)));
		externalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * externalOtherFileSize) / externalTotal, getActivityResources()
						.getColor(R.color.memory_file)));
		externalChartSegments.add(PercentageBarChart.createSegment(
				(1.0F * externalFree) / externalTotal, getActivityResources()
						.getColor(R.color.gray1)));
		externalDiskView = (DiskView) getContentView().findViewById(R.id.sd2);
		externalDiskView.setListener(diskClickListener);
		externalDiskView.setSegments(externalChartSegments);
		externalDiskView.getMusicEntry().setSize(externalAudioSize);
		externalDiskView.getPhotoEntry().setSize(externalImageSize);
		externalDiskView.getVideoEntry().setSize(externalVideoSize);
		externalDiskView.getFileEntry().setSize(externalOtherSize);

	}
}

/*
 * Shows the audio files of the media store under the given folders as a checkable list. createView
 * inflates the page once and loads the rows on a background AsyncTask. showAudio, run on the UI
 * thread afterwards, wires the adapter, the CheckBoxController, the taps and the delete button.
 * The shared items list feeds the adapter, the size totals and the deletion. selectedSize is kept
 * as a running sum through SizeCounter and reset on select-all changes and after deleting.
 */
package com.lenovo.optimizer.files.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.CheckBoxController;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarEx;
import com.lenovo.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.HighlightText;

/**
 * The file manager's audio tab (tab 1), in the shape of the video tab over the audio media: the
 * audio files under the given folders, largest first, with their title, length and size. A tap
 * checks a row and the box checks them all; the bar shows the total and the checked size, and the
 * delete button removes the checked files and their media rows after a confirmation.
 */
public final class AudioBrowser extends BrowserBase implements ViewSwitcher.ViewFactory {

	/**
	 * The folders this page covers; they become the included paths of the media query.
	 */
	private final List<String> paths;
	/**
	 * The list read by the adapter and the selection controller; loadAudio refills this same list,
	 * so both keep seeing it.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	private View rootView = null;
	private ListView audioList;
	private AudioAdapter adapter;
	/**
	 * Created in showAudio, so it is null until loading has finished.
	 */
	CheckBoxController selection;
	private final SizeCounter sizeCounter = new SizeCounter();
	/**
	 * The checked bytes, updated by each tap and by select-all.
	 */
	long selectedSize = 0;
	/**
	 * The last text shown in the switcher, so it animates only when the formatted size changes.
	 */
	private String lastSizeText = null;
	private TextView totalText;
	private TextSwitcher selectedText;
	private Button deleteButton;
	private CheckBox selectAllBox;

	protected AudioBrowser(Context context, List<String> paths) {
		super(context);
		this.paths = paths;
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.sdcard_audio_usage);
	}

	@Override
	public View createView(ViewGroup parent) {
		// The view is made only once; later calls return it without loading again.
		if (rootView != null) {
			return rootView;
		}
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.audiomain, parent, false);
		totalText = (TextView) rootView.findViewById(R.id.bottom_bar_text_left);
		selectedText = (TextSwitcher) rootView.findViewById(R.id.bottom_bar_text_right);
		// The factory has to be set before the switcher gets any text, because it makes the
		// switcher's two text views.
		selectedText.setFactory(this);
		selectedText.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up));
		selectedText.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down));
		deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
		selectAllBox = (CheckBox) rootView.findViewById(R.id.checkbox_select_all);
		audioList = (ListView) rootView.findViewById(R.id.audio_list);
		// Shows the progress bar and hides the content until the background load ends.
		setLoading(true);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The media query runs off the UI thread; onPostExecute then shows the rows on the
				// UI thread.
				loadAudio();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setLoading(false);
				showAudio();
			}
		}.execute();
		return rootView;
	}

	private void setLoading(boolean shown) {
		((ProgressBarEx) rootView.findViewById(R.id.progressBarEx)).setShown(shown);
		rootView.findViewById(R.id.content).setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
	}

	/** Reads the audio rows of the folders again, largest first. */
	final void loadAudio() {
		items.clear();
		// Rows whose path contains any of the page's folders but none of the excluded card paths.
		SelectionArgs args = buildSelection("_data", getExcludedPaths(paths), paths);
		Cursor cursor = getContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, args.selection,
				args.selectionArgs, null);
		// A null cursor leaves the list empty, so the page shows its empty view.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				items.add(new AudioItem(cursor.getString(cursor.getColumnIndexOrThrow("title")),
						cursor.getLong(cursor.getColumnIndexOrThrow("_size")),
						cursor.getLong(cursor.getColumnIndexOrThrow("duration")),
						cursor.getString(cursor.getColumnIndexOrThrow("_data"))));
			}
			cursor.close();
		}
		Collections.sort(items, new Comparator<AudioItem>() {
			@Override
			public int compare(AudioItem a, AudioItem b) {
				// Largest first: rows of 5 and 9 bytes come out as 9 and then 5, and equal sizes
				// keep their order.
				return a.size > b.size ? -1 : a.size < b.size ? 1 : 0;
			}
		});
	}

	private void showAudio() {
		adapter = new AudioAdapter();
		audioList.setAdapter(adapter);
		selection = new CheckBoxController(selectAllBox, items);
		showTotals();
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioItem item = items.get(position);
				item.toggle();
				// Adds the item's size to the running total or subtracts it, depending on the
				// item's new state.
				selectedSize = sizeCounter.updateTotal(item, item.isChecked());
				selection.updateCount(item.isChecked());
				adapter.notifyDataSetChanged();
				showSelection();
			}
		});
		selection.setOnCheckedChangeListener(new CheckBoxController.CheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				adapter.notifyDataSetChanged();
				// Checking all gives the sum of every row; unchecking all gives 0.
				selectedSize = isChecked ? sizeCounter.computeTotal(items) : 0;
				showSelection();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = selection.getSelection().getCount();
				// With nothing checked, a toast is shown instead of the dialog.
				if (count == 0) {
					new CustomToast(getContext(), getContext().getString(R.string.noaudio_check_select),
							Toast.LENGTH_SHORT).show();
					return;
				}
				new FactoryDialog.Builder(getContext()).setTitle(R.string.item_label_audio)
						.setMessage(getContext().getString(R.string.audio_dialog_delete, count))
						.setPositiveButton(R.string.reduce_weight_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deleting happens only after the positive button.
								deleteSelected();
							}
						})
						.setNegativeButton(R.string.reduce_weight_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
	}

	/** Deletes the checked files that are there, with their media rows, and lists the rest. */
	final void deleteSelected() {
		for (AudioItem item : items) {
			File file = new File(item.path);
			// Files already gone are skipped, so their media rows stay and come back with the
			// reload.
			if (item.isChecked() && file.exists()) {
				// The media row is removed before the file, by its exact path.
				getContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						"_data=?", new String[] { item.path });
				file.delete();
			}
		}
		// The list is re-read from the media store, so the totals cover what is left.
		loadAudio();
		adapter.notifyDataSetChanged();
		// The checked count and size are reset, because every remaining item was just rebuilt
		// unchecked.
		selection.getSelection().clear();
		selectedSize = 0;
		showTotals();
	}

	/** The empty view when nothing is left, the total size, the checked count and size. */
	private void showTotals() {
		// When no file is left, the list is swapped for the "no audio" view.
		rootView.findViewById(R.id.content).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.noaudio).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		long total = 0;
		for (AudioItem item : items) {
			total += item.size;
		}
		String text = getContext().getString(R.string.audio_total_size,
				Formatter.formatFileSize(getContext(), total));
		// The total is drawn through HighlightText in the highlight color.
		totalText.setText(new HighlightText(text, getContext().getResources().getColor(R.color.highlight)).getText());
		showSelection();
	}

	private void showSelection() {
		deleteButton.setText(getContext().getString(R.string.audio_clear, selection.getSelection().getCount()));
		String text = Formatter.formatFileSize(getContext(), selectedSize);
		// A tap that leaves the formatted size the same, for example a tiny file within one
		// rounded unit, does not replay the slide animation.
		if (!text.equals(lastSizeText)) {
			selectedText.setText(text);
		}
		lastSizeText = text;
	}

	@Override
	public View makeView() {
		// Makes each of the switcher's two text views: right-aligned and in the highlight color.
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getContext().getResources().getColor(R.color.highlight));
		return t;
	}

	final class AudioAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.audiolist, parent, false);
			AudioItem item = items.get(position);
			((ImageView) view.findViewById(R.id.grid_item_img11)).setImageResource(R.drawable.audioitem_bg);
			((TextView) view.findViewById(R.id.grid_video_name)).setText(item.name);
			((TextView) view.findViewById(R.id.grid_video_time)).setText(item.duration);
			((TextView) view.findViewById(R.id.grid_video_size)).setText(
					Formatter.formatFileSize(getContext(), item.size));
			((CheckBox) view.findViewById(R.id.checkbox_selected)).setChecked(item.isChecked());
			// Called for every row drawn, so the controller's check box follows the item states.
			selection.refresh();
			return view;
		}
	}

	/** An audio file; its length is shown as minutes' seconds", as the video tab shows it. */
	static final class AudioItem implements Checkable, SizedItem {
		final String name;
		final long size;
		final String duration;
		final String path;
		private boolean checked = false;

		AudioItem(String name, long size, long millis, String path) {
			this.name = name;
			this.size = size;
			// Lengths of a minute or more show minutes and seconds: 125000 ms gives 2'5", and
			// 45000 ms gives 45". Seconds are not zero-padded.
			this.duration = millis >= 60000 ? millis / 60000 + "'" + (millis % 60000) / 1000 + "\""
					: millis / 1000 + "\"";
			this.path = path;
		}

		@Override
		public boolean isChecked() {
			return checked;
		}

		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public void toggle() {
			checked = !checked;
		}

		@Override
		public long getSize() {
			return size;
		}
	}
}

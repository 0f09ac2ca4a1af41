/*
 * Reacts to the select-all checkbox handled by CheckBoxController by redrawing the photo grid and
 * recomputing the selected byte total, the delete button label and the bottom size text, all on
 * the page reached through the LoadPhotosTask it holds.
 */
package com.lenovo.optimizer.files.browser;

import android.text.format.Formatter;
import android.widget.CompoundButton;

import com.galdevio.ui.CheckBoxController;
import com.lenovo.optimizer.R;

final class CheckAllListener implements CheckBoxController.CheckedChangeListener {

	final PhotoGridPage.LoadPhotosTask task;
	final PhotoGridPage.PhotoGroupAdapter adapter;

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		adapter.notifyDataSetChanged();
		// Checking asks sizeCounter for a total over all of the adapter's photo groups; unchecking
		// sets the total to zero directly.
		if (isChecked)
			task.page.totalSelectedSize = task.page.sizeCounter.computeTotal(adapter.photoAdapters);
		else
			task.page.totalSelectedSize = 0;

		task.page.deleteButton.setText(task.page.getContext().getResources().getString(R.string.audio_clear, task.page.selector.getSelection().getCount()));
		String newText = Formatter.formatFileSize(task.page.getContext(), task.page.totalSelectedSize);
		// The switcher only gets new text when the size string differs from the last one, so its
		// slide animation does not replay for an unchanged value.
		if ((task.page.lastSizeText == null) || !task.page.lastSizeText.equals(newText))
			task.page.bottomRightSwitcher.setText(newText);
		task.page.lastSizeText = newText;
	}

	CheckAllListener(PhotoGridPage.LoadPhotosTask task, PhotoGridPage.PhotoGroupAdapter adapter) {
		this.task = task;
		this.adapter = adapter;
	}
}

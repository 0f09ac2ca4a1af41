/*
 * Handles the delete button that LoadPhotosTask wires up once photos load: with nothing selected
 * it asks the page handler for a toast, otherwise it opens a confirmation dialog whose
 * ConfirmDeleteListener and CancelDeleteListener reach the adapter through this object.
 */
package com.lenovo.optimizer.files.browser;

import android.view.View;

import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

final class DeleteClickListener implements View.OnClickListener
{
	final PhotoGridPage.LoadPhotosTask task;
    final PhotoGridPage.PhotoGroupAdapter adapter;
	public final void onClick(View view) {
		// Message 2 is the code the page handler answers with a nothing-selected toast.
		if (task.page.selector.getSelection().getCount() == 0)
			task.page.handler.sendEmptyMessage(2);
		else
			new FactoryDialog.Builder(task.page.getContext())
			.setTitle(R.string.item_label_photo)
			.setMessage(task.page.getContext().getResources().getString(R.string.photo_dialog_delete, task.page.selector.getSelection().getCount()))
			.setPositiveButton(R.string.reduce_weight_dialog_ok, new ConfirmDeleteListener(this))
			.setNegativeButton(R.string.reduce_weight_dialog_cancel, new CancelDeleteListener(this)).
			create().
			show();
	}
	DeleteClickListener(PhotoGridPage.LoadPhotosTask task, PhotoGridPage.PhotoGroupAdapter adapter)
	{
		this.task = task;
		this.adapter = adapter;
	}
}

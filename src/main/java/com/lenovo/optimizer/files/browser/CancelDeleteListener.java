/*
 * Negative-button handler of the delete confirmation dialog that DeleteClickListener builds; it
 * only dismisses the dialog and deletes nothing.
 */
package com.lenovo.optimizer.files.browser;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {
	
    final DeleteClickListener owner;
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	CancelDeleteListener(DeleteClickListener deleteclicklistener) {
		this.owner = deleteclicklistener;
	}
}

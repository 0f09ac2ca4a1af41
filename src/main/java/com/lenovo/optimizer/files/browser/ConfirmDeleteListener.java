/*
 * Positive-button handler of the delete confirmation dialog: it dismisses the dialog, then has the
 * owning DeleteClickListener's adapter delete every checked photo and refresh the page.
 */
package com.lenovo.optimizer.files.browser;

import android.content.DialogInterface;

import unnamed.Logger;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
    final DeleteClickListener owner;
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        Logger.logDebug("yhh", "delete photo onclick");
        owner.adapter.deleteSelected();
    }
    
    ConfirmDeleteListener(DeleteClickListener deleteclicklistener)
    {
        owner = deleteclicklistener;
    }
}

/*
 * Dialog button listener for the root-lost notice shown on restore; a click on any button just
 * dismisses that dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final FrozenAppPage page;

	        DismissListener(FrozenAppPage page)
	        {
	            this.page = page;
	        }

	        @Override
	        public final void onClick(DialogInterface dialog, int whichButton)
	        {
	            dialog.dismiss();
	        }
	
}

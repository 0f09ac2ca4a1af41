/*
 * Handles the restore button. With nothing checked, it sends message 2 for the select-one prompt.
 * With root, it starts the restore; without root, it shows a notice dialog closed by
 * DismissListener.
 */
package unnamed;

import android.view.View;

import com.galdevio.ui.FactoryDialog;
import com.lenovo.optimizer.R;

final class RestoreClickListener implements android.view.View.OnClickListener {

    final FrozenAppPage page;
	
    RestoreClickListener(FrozenAppPage page)
    {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
      // The selection is checked first, so the root check and the dialog happen only when
      // something is selected.
      if(page.adapter.getCheckedCount() == 0)
      {
              page.handler.sendEmptyMessage(2);
      } else
      {if(page.isRooted()){
    	  page.startRestore();
      }else{
    	  FactoryDialog.Builder factoryDialog = new FactoryDialog.Builder(FrozenAppPage.activity);
	      factoryDialog.setTitle(R.string.item_label_reduce_weight).setMessageResource(R.string.autorun_dialog_msg_root_lost).setPositiveButton(R.string.btn_i_know, new DismissListener(page))
	        .create().show();
      }
              
      }
    }
}

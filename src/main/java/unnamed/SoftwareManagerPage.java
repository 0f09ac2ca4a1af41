/*
 * Builds the software-manager menu page: a header button opens the analysis screen, the title
 * shows the installed app count highlighted, and six entries each open another screen with a slide
 * transition. setLoading does nothing, so everything is set up once in init.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevio.ui.ActivityPanel;
import com.lenovo.optimizer.AppManagerFrozenActivity;
import com.lenovo.optimizer.AppManagerMainActivity;
import com.lenovo.optimizer.AppManagerRecycleActivity;
import com.lenovo.optimizer.AppMgrApkManagerActivity_new;
import com.lenovo.optimizer.AppMgrMoveActivity;
import com.lenovo.optimizer.ComponentDefaultActivity;
import com.lenovo.optimizer.R;
import com.lenovo.optimizer.SoftwareAnalyze;

import galdevio.app.GaldevioActivity;

public final class SoftwareManagerPage extends  ActivityPanel
{
	    
	public SoftwareManagerPage(GaldevioActivity activity)
	{
	    super(activity);
	    // Kept so the click handlers can start screens and set their transitions.
	    this.activity = activity;
	}
	
	@Override
        public final void setLoading(boolean isSelected)
        {
	        
        }
	
	/**
	 * Uses an explicit class on the intent, so the target is chosen by class rather than by the
	 * action string. overridePendingTransition is called right after startActivity so that it
	 * applies to that launch.
	 */
	private void bindLaunchButton(int viewId, final Class<?> cls)
    {
        findContentView(viewId).setOnClickListener(
                new android.view.View.OnClickListener()
                {
    
                    public final void onClick(View v)
                    {
            		    Intent intent = new Intent("android.intent.action.VIEW");
            		    intent.setClass(getAndroidContext(), cls);
            		    activity.startActivity(intent);
            		    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
    }

	@Override
	public final void init()
	{
	    inflateContent(R.layout.main_software_manager_page);
	    final Button btnAnalyze = (Button)findContentView(R.id.top_btn);
	    btnAnalyze.setText(R.string.main_software_top_button);
	    btnAnalyze.setOnClickListener(
                new android.view.View.OnClickListener()
                {
    
                    public final void onClick(View v)
                    {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setClass(getAndroidContext(), SoftwareAnalyze.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                });
	    ((ImageView)findContentView(R.id.title_icon)).setImageResource(R.drawable.main_software_icon);
		TextView title = (TextView)findContentView(R.id.title);
		// The count is read once here, and nothing else in this class updates the title.
		int installAppNum = StorageUtils.getInstalledAppCount(getAndroidContext());
		
        String tmp = getAndroidContext().getString(R.string.main_tab_software_title,
        		 installAppNum);
		HighlightText text = new HighlightText(tmp, (getAndroidContext()).getResources().getColor(R.color.highlight));
		title.setText(text.getText());

		bindLaunchButton(R.id.app_uninstall, AppManagerMainActivity.class);
		bindLaunchButton(R.id.app_move, AppMgrMoveActivity.class);
		bindLaunchButton(R.id.app_apk, AppMgrApkManagerActivity_new.class);
		bindLaunchButton(R.id.app_default, ComponentDefaultActivity.class);
		bindLaunchButton(R.id.app_frozen, AppManagerFrozenActivity.class);
		bindLaunchButton(R.id.app_recycle, AppManagerRecycleActivity.class);
	}
	private Activity activity;
}

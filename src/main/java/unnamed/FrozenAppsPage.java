/*
 * Lists apps from PackageLister.listEnabled, lets the user check some, and disables the checked
 * ones through a root shell. init starts AppLoadTask, which builds an AppListAdapter off the main
 * thread, installs it when done and sets adapterReady. The restore button calls disableApps, which
 * runs one disable command per checked app and posts messages to messageHandler. The handler
 * drives the progress dialog, removes each finished app from the adapter, hands each app to the
 * listener and shows the summary toast. addApp puts an app back into the list, but only once
 * loading has finished.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.DisabledServiceManager;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import galdevio.app.GaldevioActivity;

public final class FrozenAppsPage extends ActivityPanel
{
  /**
   * Receives every app in a disable batch through message 4, which arrives before that app's
   * delayed message 3 removes it from the list.
   */
  private FrozenAppPage.RestoreListener listener = null;
  private AppListAdapter adapter = null;
  private TextSwitcher summarySwitcher = null;
  private ListView appList;
  private HashMap<String, Integer> positionMap = null;
  /**
   * Set only at the end of onPostExecute; until then adapter is null and addApp ignores its item.
   */
  private boolean adapterReady = false;
  private AppLoadTask loadTask;
  private ProgressBarDialog progressDialog;
  /**
   * Created at the end of init on the looper of the thread running init, so disableApps can only
   * post to it after init.
   */
  Handler messageHandler;
  /**
   * Number of message 3 arrivals in the current batch; message 1 resets it to zero.
   */
  private int completedCount;
  GaldevioActivity activity;

  /**
   * Installs SummaryViewFactory on the summary TextSwitcher right away, because a TextSwitcher
   * must get its views from the factory before any setText call.
   */
  public FrozenAppsPage(GaldevioActivity activity, FrozenAppPage.RestoreListener listener)
  {
    super(activity);
	this.activity = activity;
    this.listener = listener;
    SummaryViewFactory summaryViewFactory = new SummaryViewFactory(getAndroidContext());
    if (this.summarySwitcher == null)
    {
      this.summarySwitcher = ((TextSwitcher)findContentView(R.id.system_app_summary));
      this.summarySwitcher.setFactory(summaryViewFactory);
    }
  }

  /**
   * Unchecks the item first so a returned app is not part of the next batch's selection, then
   * appends it and refreshes the count. Before loading ends the item is not added at all.
   */
  public final void addApp(AppItem item)
  {
    if (item.isChecked())
      item.setChecked(false);
    if (this.adapterReady)
    {
      this.adapter.addItem(item);
      this.adapter.notifyDataSetChanged();
      this.summarySwitcher.setText(String.valueOf(this.adapter.getCount()));
      // The list may have loaded empty, with only the empty view shown.
      this.appList.setVisibility(View.VISIBLE);
      findContentView(R.id.list_empty_view).setVisibility(View.GONE);
    }
  }

  /**
   * Empty, so loading state pushed from ActivityPanel changes nothing on this page.
   */
  @Override
  public final void setLoading(boolean isSelected)
  {
  }

  /**
   * The layout is inflated before any findContentView call, and the load task starts before the
   * views are wired. messageHandler is assigned last, which works because it is first used from a
   * click handler.
   */
  @Override
  public final void init()
  {
    showProgress(true);
    inflateContent(R.layout.appmgr_page_app_frozen);
    this.loadTask = new AppLoadTask();
    this.loadTask.execute(new Integer[0]);
    TextView summaryTitle = (TextView)findContentView(R.id.system_app_recycle_count);
    summaryTitle.setText(R.string.appmgr_title_summary_frozen);
    this.appList = ((ListView)findContentView(R.id.list));
    this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> listView, View itemView, int position, long id)
      {
        // The restore button reads these marks through countSelected and disableApps.
        FrozenAppsPage.this.adapter.toggleItemSelection(position);
      }
    });
    Button restoreButton = (Button)findContentView(R.id.btn_restore);
    restoreButton.setText(R.string.appmgr_btn_frozen);
    restoreButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        // Disabling only proceeds when isRooted() is true; otherwise the root hint toast is
        // shown.
        if (!FrozenAppsPage.this.isRooted())
        {
          CustomToast rootTipToast = new CustomToast(FrozenAppsPage.this.getAndroidContext(), FrozenAppsPage.this.activity.getString(R.string.autorun_dialog_msg_root_tip), Toast.LENGTH_SHORT);
          rootTipToast.show();
        }
        else
        {
          int selectedCount = FrozenAppsPage.this.adapter.countSelected();
          if (selectedCount == 0)
          {
            CustomToast chooseToast = new CustomToast(FrozenAppsPage.this.getAndroidContext(), FrozenAppsPage.this.activity.getString(R.string.appmgr_froze_app_choose), Toast.LENGTH_SHORT);
            chooseToast.show();
          }
          else
          {
            // disableApps returns 0 on any exception, and message 2 then closes the progress
            // dialog and shows the failure toast, after the removals of the apps disabled before it.
            int disableAppCount = FrozenAppsPage.this.disableApps();
            if (disableAppCount == 0)
              FrozenAppsPage.this.messageHandler.sendEmptyMessageDelayed(2, 500);
          }
        }
      }
    });
    // Message codes: 1 opens the progress dialog, 3 records one finished app, 0 reports the final
    // count, 4 passes an app to the listener, 2 ends a failed batch and reports the failure.
    this.messageHandler = new Handler(){

		@Override
		public final void handleMessage(Message msg)
        {
          switch (msg.what)
          {
            default:
              return;
            
            case 1:
            {
            	// Builds a fresh non-cancelable dialog for each batch, with the first app's label
            	// in its message, and zeroes completedCount so counting restarts.
            	FrozenAppsPage.this.progressDialog = new ProgressBarDialog(FrozenAppsPage.this.activity);
            	FrozenAppsPage.this.progressDialog.show();
            	FrozenAppsPage.this.progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
            	FrozenAppsPage.this.progressDialog.setTitle(R.string.appmgr_app_uninstall_dialog_title);
            	FrozenAppsPage.this.progressDialog.setMax(msg.arg1);
            	FrozenAppsPage.this.completedCount = 0;
            	FrozenAppsPage.this.progressDialog.setProgress(FrozenAppsPage.this.completedCount);
            	FrozenAppsPage.this.progressDialog.setCancelable(false);
            	FrozenAppsPage.this.progressDialog.setMessage(getActivityResources().getString(R.string.appmgr_app_dialog_title_frozening) + "\"" + msg.obj + "\"");
            }
            return;
            
            case 2:
            {
            	// A failed batch never counts up to its size in message 3.
            	if (FrozenAppsPage.this.progressDialog != null)
            		FrozenAppsPage.this.progressDialog.dismiss();
            	FrozenAppsPage.this.summarySwitcher.setText(String.valueOf(FrozenAppsPage.this.adapter.getCount()));
            	CustomToast toast = new CustomToast(FrozenAppsPage.this.getAndroidContext(), getActivityResources().getString(R.string.appmgr_popup_uninstall_failure), Toast.LENGTH_SHORT);
            	toast.show();
            }
        	return;
            
            case 3:
            {
            	// With three apps selected, every message 3 carries arg1 = 3. The first two move
            	// the bar to 1 and 2 and show the app's label. The third reaches 3, closes the
            	// dialog and queues message 0 with 3.
            	++FrozenAppsPage.this.completedCount;
            	if(FrozenAppsPage.this.completedCount >= msg.arg1){
            		Message countMsg = new Message();
            		FrozenAppsPage.this.progressDialog.dismiss();
            		countMsg.what = 0;
            		countMsg.arg1 = msg.arg1;
            		FrozenAppsPage.this.messageHandler.sendMessage(countMsg);
            	}
            	else{
            		FrozenAppsPage.this.progressDialog.updateProgress(FrozenAppsPage.this.completedCount);
            		FrozenAppsPage.this.progressDialog.setCurrentAppName(getActivityResources().getString(R.string.appmgr_app_dialog_title_frozening) + "\"" + ((AppItem)msg.obj).getLabel() + "\"");
            	}
            }
            // Runs for every message 3, including the last, so the removal happens before the
            // queued message 0 reads adapter.getCount() for the summary.
            FrozenAppsPage.this.adapter.remove((AppItem)msg.obj);
            FrozenAppsPage.this.adapter.notifyDataSetChanged();
            return;
            
            case 4:
            {
            	// Logs the label under a fixed tag, then passes the same item to the listener.
            	EventLogger.log("AppMgrNotFrozenPage", ((AppItem)msg.obj).getLabel());
                FrozenAppsPage.this.listener.onItemRestore((AppItem)msg.obj);
            }
           	return;
           
            case 0:
            {
            	FrozenAppsPage.this.summarySwitcher.setText(String.valueOf(FrozenAppsPage.this.adapter.getCount()));
            	CustomToast toast = new CustomToast(FrozenAppsPage.this.getAndroidContext(), getActivityResources().getString(R.string.appmgr_disable_successed, msg.arg1), Toast.LENGTH_SHORT);
            	toast.show();
            }
            return;
          }
        } 	
    };
  }


  /**
   * Collects checked items by scanning the adapter by index, then opens a shell from the
   * galdevio_root system service and disables the apps one by one. Returns the number of commands
   * run, or 0 if anything throws. Messages already posted for earlier apps stay queued after a
   * failure.
   */
  public final int disableApps()
  {
	  int count = 0;
	  List<AppItem> selectedApps = new ArrayList<AppItem>();

	  for(int i = 0; i < this.adapter.getCount(); i++){
		  if(this.adapter.getItem(i).isChecked())
			  selectedApps.add(this.adapter.getItem(i));
	  }

	  try{
	  	ShellTerminal shellTerminal = (ShellTerminal)getAndroidContext().getSystemService("galdevio_root");
	  	ShellCommand cmd = new ShellCommand(shellTerminal.getShell());

	  	Iterator<AppItem> iterator = selectedApps.iterator();
	  	Message msg = new Message();
	  	
	  	msg.obj = selectedApps.get(0).getLabel();
	  	msg.what = 1;
	  	// Sent without delay, so the dialog opens before any delayed message 3 arrives.
	  	messageHandler.sendMessage(msg);
	  	while(iterator.hasNext()){
	  		AppItem info = iterator.next();
	  		cmd.exec(new String[]{"pm disable ", info.getPackageName()});
	  		Message finishedMsg = new Message();
	  		// Batch size, which message 3 compares against completedCount to find the last app.
	  		finishedMsg.arg1 = selectedApps.size();
	  		finishedMsg.obj = info;
	  		finishedMsg.what = 3;
	  		// Message 3 is delayed 500 ms while message 4 goes out at once, so for each app the
	  		// listener hears of it before the list removes it.
	  		messageHandler.sendMessageDelayed(finishedMsg, 500);
	  		
	  		Message listenerMsg = new Message();
	  		listenerMsg.obj = info;
	  		listenerMsg.what = 4;
	  		messageHandler.sendMessage(listenerMsg);
	  		count++;
  		}
	  	cmd.close();
	  }catch (IOException e){
	  count = 0;
	  e.printStackTrace();
	  }catch(Exception e){
	  count = 0;
	  e.printStackTrace();
	  }
	  return count;
  }

  public static abstract interface AppFrozenListener
  {
    public abstract void onAppSelected(AppItem item);
  }

  /**
   * Raw AsyncTask whose doInBackground scans packages off the main thread and whose onPostExecute
   * installs the result on the main thread. It also serves as the Filter handed to listEnabled.
   */
  private final class AppLoadTask extends AsyncTask
    implements Filter
  {
    private PackageLister loader = new PackageLister(FrozenAppsPage.this.getAndroidContext());

    private AppLoadTask()
    {
    }

    @Override
    public final boolean test(Object packageInfo)
    {
      // Both DisabledServiceManager lists are fetched again on every call, once per package
      // tested.
      String packageName = ((PackageInfo)packageInfo).applicationInfo.packageName;
      List<String> twoTypePackages = DisabledServiceManager.getInstance(FrozenAppsPage.this.getAndroidContext()).getTwoTypePackages();
      List<String> threeTypePackages = DisabledServiceManager.getInstance(FrozenAppsPage.this.getAndroidContext()).getThreeTypePackages();
      boolean isProtected = twoTypePackages.contains(packageName) || threeTypePackages.contains(packageName);
      // The optimizer itself is always protected
      return !packageName.equals("com.lenovo.optimizer") ? isProtected : true;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Passes this task as the filter. The empty params array from init is not read.
      List apps = loader.listEnabled(this);
      return new AppListAdapter(FrozenAppsPage.this.getAndroidContext(), apps);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      AppListAdapter loadedAdapter = (AppListAdapter)result;
      // The adapter is kept even when the list is empty, for the button and addApp; then only the
      // empty view is shown.
      FrozenAppsPage.this.adapter = loadedAdapter;
      FrozenAppsPage.this.appList.setAdapter(loadedAdapter);
      // Animations are attached only for a non-empty list, so the summary count animates from this
      // first update on.
      if (loadedAdapter.getCount() > 0)
      {
        FrozenAppsPage.this.appList.setVisibility(View.VISIBLE);
        Animation slideIn = AnimationUtils.loadAnimation(FrozenAppsPage.this.getAndroidContext(), R.anim.slide_in_up);
        Animation slideOut = AnimationUtils.loadAnimation(FrozenAppsPage.this.getAndroidContext(), R.anim.slide_out_down);
        FrozenAppsPage.this.summarySwitcher.setInAnimation(slideIn);
        FrozenAppsPage.this.summarySwitcher.setOutAnimation(slideOut);
        FrozenAppsPage.this.summarySwitcher.setText(String.valueOf(loadedAdapter.getCount()));
      }
      else
      {
        FrozenAppsPage.this.appList.setVisibility(View.GONE);
        FrozenAppsPage.this.findContentView(R.id.list_empty_view).setVisibility(View.VISIBLE);
      }
      FrozenAppsPage.this.showProgress(false);
      // Set after the views are updated, so addApp only ever adds to the adapter that is now
      // displayed.
      FrozenAppsPage.this.adapterReady = true;
      FrozenAppsPage.this.findContentView(R.id.appmgr_bottom_tar).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Supplies TextViews to the TextSwitcher, which asks for two of them so it can animate between
   * them. Each is top-aligned and uses the highlight color.
   */
  public final class SummaryViewFactory
    implements ViewSwitcher.ViewFactory
  {
    private Context context;

    public SummaryViewFactory(Context context)
    {
      this.context = context;
    }

    @Override
    public final View makeView()
    {
      TextView textView = new TextView(this.context);
      textView.setGravity(Gravity.TOP);
      textView.setTextColor(FrozenAppsPage.this.getActivityResources().getColor(R.color.highlight));
      return textView;
    }
  }
}

/*
 * Lists the apps installed on external storage in a checkable list and, on rooted devices, moves
 * the checked ones to internal storage one at a time. LoadAppsTask lists and filters packages off
 * the main thread, then wires up the list, the select-all box and the move button. A move batch
 * copies the checked items into selectedApps. PackageMoveObserver starts each next move from the
 * result of the previous one and reports progress through two handlers, which own the dialogs,
 * toasts and list updates. selectedSize, the running total of checked sizes, is shown in
 * sizeSwitcher, which shows the item count instead when the total is zero.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Context;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galdevio.ui.ActivityPanel;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.FactoryDialog;
import com.galdevio.ui.ProgressBarDialog;
import com.lenovo.optimizer.R;

import java.util.ArrayList;

import galdevio.android.filesystem.StorageVolumes;
import galdevio.app.GaldevioActivity;

public final class AppMoveSdcardPage extends ActivityPanel
{
    /**
     * Replaced by each finished LoadAppsTask; it is null until the first load finishes, and
     * getSelectedCount reports that as -1.
     */
    AppMoveAdapter appAdapter = null;
    GaldevioActivity activity;
    Handler finishHandler;
    /**
     * Index into selectedApps of the move in flight. After each success it equals the number moved
     * so far, and -1 marks a failed batch for finishHandler.
     */
    int moveIndex;
    private InternalAppMovePage.MoveListener listener;
    ProgressBarDialog moveDialog;
    /**
     * Number of checked items when the batch started; finishHandler treats moveIndex reaching this
     * value as the end of the batch.
     */
    int selectedCount = 0;
    /**
     * The items checked when the move button was pressed, in list order. It is rebuilt only on a
     * press, so checking rows during a batch does not change which apps it moves.
     */
    ArrayList<AppItem> selectedApps;
    TextSwitcher sizeSwitcher = null;
    /**
     * Sum of the sizes of the checked items; at 0 the switcher shows the item count instead of a
     * size.
     */
    Long selectedSize;
    /**
     * Set by the cancel button or by a failed move. The observer reads it after each finished move
     * to stop the batch, and message 5 clears it.
     */
    boolean cancelled = false;
    Handler uiHandler;
    private TextViewFactory factory;
    private ProgressBarDialog cancelDialog;
    /**
     * A single observer instance receives the result of every move in a batch, so the batch state
     * lives in the page fields above.
     */
    PackageMoveObserver moveObserver = new PackageMoveObserver();

    public AppMoveSdcardPage(GaldevioActivity activity, InternalAppMovePage.MoveListener listener)
    {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        factory = new TextViewFactory(activity);

        if(sizeSwitcher == null)
        {
        	sizeSwitcher = (TextSwitcher) findContentView(R.id.info_internal_storage);
        	// The factory has to be set before any setText call, because a TextSwitcher gets the
        	// two views it switches between from it.
        	sizeSwitcher.setFactory(factory);
        }        
        
    }

    /**
     * Adds the given item to the list, then redraws the list and the summary header, whose
     * free-space line is recomputed; appAdapter must already be loaded.
     */
    public final void onPackageMoved(AppItem item)
    {
    	Logger.logInfo("AppMgrSdcardPage", "OnPackageMoveToSDcard");
        appAdapter.addItem(item);
        appAdapter.notifyDataSetChanged();
        updateSummary();
        
    }

    /**
     * Unchecks every item and zeroes the total; since the total is then 0, the switcher ends up
     * showing the item count, not a formatted size.
     */
    public final void resetSize()
    {
        appAdapter.checkAll(false);
        selectedSize = Long.valueOf(0L);
        sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
        if (selectedSize.longValue() == 0)
        	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
    }

    /**
     * Switches between the list layout and the empty state by the current item count. It then
     * rebuilds the header line from the data storage's disk size, passing 7 and the text length as
     * the highlighted range.
     */
    private void updateSummary()
    {
        String tmp = "";
        TextView appCount = null;
        View title_layout = findContentView(R.id.app_summary_title);
        View btn_layout  =findContentView(R.id.bottom_area);
        View list_empty_layout  = findContentView(R.id.list_empty_view);
        ListView listview  = (ListView) findContentView(R.id.list);
        if (appAdapter.getCount() > 0)
        {
        	list_empty_layout.setVisibility(View.GONE);
        	listview.setVisibility(View.VISIBLE);
        	title_layout.setVisibility(View.VISIBLE);
        	btn_layout.setVisibility(View.VISIBLE);
        }else
        {
        	showEmptyState();
        }
        appCount = (TextView)findContentView(R.id.system_app_summary);

        tmp = getAndroidContext().getString(R.string.appmgr_system_free_storage_internal, StorageVolumes.getDataStorage().getStats().getDiskSize(getAndroidContext()));
		Logger.logInfo("AppMgrSdcardPage", "DeviceDisk  getDiskSize()" + StorageVolumes.getDataStorage().getStats().getDiskSize(getAndroidContext()));
		HighlightText text = new HighlightText(tmp);
        text.highlight(getActivityResources().getColor(R.color.yellow), 7, tmp.length());
        appCount.setText(text.getText());

    }

    /**
     * Reloads only when the page is selected on a device where isRooted() is false; on rooted
     * devices the list is loaded by init and again after each finished batch.
     */
    @Override
    public final void setLoading(boolean isSelected)
    {
        if (isSelected && !isRooted())
            loadApps();
    }

    @Override
    public final void init()
    {
        // The layout must be inflated before loadApps, because the task's constructor and
        // onPostExecute look up views in it.
        inflateContent(R.layout.appmgr_page_app_move_fragment);
        // The total and the selection list are set before the first load so the click and move
        // paths never find them null.
        selectedSize = Long.valueOf(0L);
        selectedApps = new ArrayList<AppItem>();
        loadApps();
        // Receives message 0 after each step of a batch and decides whether the batch is over.
        // Once moveIndex reaches selectedCount it closes the progress dialog, toasts the count
        // moved, reloads the list and asks the listener to refresh. A moveIndex of -1 shows a
        // generic failure dialog; any other value means moves remain and nothing happens. Example:
        // with 3 apps checked, after the third success moveIndex is 3 and the toast reports 3.
        finishHandler = new Handler()
        {
            @Override
            public final void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (moveIndex >= selectedCount)
                {
                    moveDialog.dismiss();
                    uiHandler.sendEmptyMessage(1);
                    CustomToast move_toast = new CustomToast(getAndroidContext(), getActivityResources().getString(R.string.appmgr_app_move_dialog_result_toast_to_internal, Integer.valueOf(selectedCount)), Toast.LENGTH_SHORT);
                    move_toast.show();
                    loadApps();
                    uiHandler.sendEmptyMessage(3);
                    // Reset before the reloaded list arrives; onPostExecute sets the count again
                    // when it does.
                    selectedSize = Long.valueOf(0L);
                    sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
                    if (selectedSize.longValue() == 0)
                    	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
                } else if (moveIndex == -1)
                {
                    moveDialog.dismiss();
                    FactoryDialog.Builder optimizerBuilder = new FactoryDialog.Builder(activity);
                    optimizerBuilder.setTitle(R.string.appmgr_app_move_failed_title)
				    .setMessage(getActivityResources().getString(R.string.appmgr_app_move_failed_title))
				    .setPositiveButton(R.string.dialog_yes, new android.content.DialogInterface.OnClickListener()
					    {
					        public final void onClick(DialogInterface dialog, int which)
					        {
					            dialog.cancel();
					        }
					    });
                    optimizerBuilder.create().show();
                }
            }
        };
        // Runs the UI side of a batch for messages from the observer, the cancel button and
        // finishHandler: 1 only logs, 2 removes one moved item, 3 asks the listener to refresh, 4
        // opens the canceling dialog, 5 closes it, 6 shows why a move failed; other codes are
        // ignored.
        uiHandler = new Handler()
        {
            public final void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                default:
                    break;

                case 1:
                    Logger.logInfo("AppMgrSdcardPage", "***************shouldContinue = false");
                    break;

                case 2:
                	Logger.logInfo("AppMgrSdcardPage", "***************2");
                    // Message 2 carries the item just moved: its size is taken off the total and
                    // it leaves the list, and the listener is told even if this part was skipped.
                    // Example: with 10 MB and 5 MB checked, after the first move the switcher
                    // shows 5 MB; after the second the total is 0 and the item count shows.
                    if (selectedApps != null && appAdapter != null)
                    {
                        selectedSize -= ((AppItem)msg.obj).getSize();
                        appAdapter.remove((AppItem)msg.obj);
                        sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
                        if (selectedSize.longValue() == 0)
                        	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
                        appAdapter.notifyDataSetChanged();
                        
                        updateSummary();
                    }
                    listener.onItemRemoved((AppItem)msg.obj);
                    break;

                case 3:
                	Logger.logInfo("AppMgrSdcardPage", "*************** 3");
                    listener.onRefresh();
                    break;

                case 4:
                    // Opened after the cancel button dismisses the move dialog; it stays up, not
                    // cancelable, until the move in flight finishes and the observer sends message
                    // 5.
                    cancelDialog = new ProgressBarDialog(activity);
                    cancelDialog.show();
                    cancelDialog.hideCounters();
                    cancelDialog.setTitle(R.string.appmgr_dialog_canceling_title);
                    cancelDialog.setMax(1);
                    cancelDialog.showCancelMessage();
                    cancelDialog.setProgress(0);
                    cancelDialog.setCancelable(false);
                    break;

                case 5:
                    // Message 5 carries the number of apps moved before the batch stopped, and the
                    // toast appears only if that is fewer than the selected count.
                    if (cancelDialog != null)
                    {
                        cancelDialog.setProgress(1);
                        cancelDialog.dismiss();
                        cancelled = false;
                        uiHandler.sendEmptyMessage(3);
                        if (moveIndex < selectedCount)
                        {
                            CustomToast rm_cancel_toast = new CustomToast(getAndroidContext(), getActivityResources().getString(R.string.appmgr_app_move_dialog_result_toast_to_sdcard, msg.obj), Toast.LENGTH_SHORT);
                            rm_cancel_toast.show();
                        }
                    }
                    break;

                case 6:
                	String errStr = "";
                    FactoryDialog.Builder optimizerBuilder = new FactoryDialog.Builder(activity);
                    // The failure text is the app label from msg.obj, the failure title, a line
                    // break and a reason chosen by the result code in arg1; a code with no case of
                    // its own shows the number itself.
                    switch(msg.arg1)
                    {
                        default:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+msg.arg1;
                        	break;
                        case PackageManager.MOVE_FAILED_INVALID_LOCATION:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+getActivityResources().getString(R.string.invalid_location);
                        	break;
                        case -4:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+getActivityResources().getString(R.string.app_forward_locked);
                        	break;
                        case PackageManager.MOVE_FAILED_SYSTEM_PACKAGE:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+getActivityResources().getString(R.string.system_package);
                        	break;
                        case PackageManager.MOVE_FAILED_DOESNT_EXIST:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+getActivityResources().getString(R.string.does_not_exist);
                        	break;
                        case PackageManager.MOVE_FAILED_INSUFFICIENT_STORAGE:
                        	errStr = (String)msg.obj +getActivityResources().getString(R.string.appmgr_app_move_failed_title)+"\n"+getActivityResources().getString(R.string.insufficient_storage);
                        	break;
                    }
				    optimizerBuilder.setTitle(R.string.appmgr_app_move_failed_title)
				    .setMessage(errStr)
				    .setPositiveButton(R.string.dialog_yes, new android.content.DialogInterface.OnClickListener()
					    {
					        public final void onClick(DialogInterface dialog, int which)
					        {
					            dialog.cancel();
					        }
					    });
                    optimizerBuilder.create().show();
                    
                    break;
                }
            }
        };
    }

    /**
     * Receives the result of each move request. It is the only place that starts the second and
     * later moves of a batch, so a batch runs one package at a time. Apart from the progress
     * dialog, it changes the screen only through the two handlers.
     */
    final class PackageMoveObserver extends IPackageMoveObserver.Stub
    {

        @Override
        public final void packageMoved(String packageName, int resultCode)
            throws RemoteException
        {
            // A code of 1 counts as success; any other value ends the batch as a failure.
            if (resultCode == 1)
            {
                // The item is read before moveIndex advances, so msg.obj is the app that just
                // finished.
                if (listener != null&&selectedApps.size()>moveIndex)
                {
                    Message msg = new Message();
                    msg.obj = selectedApps.get(moveIndex);
                    msg.what = 2;
                    if (uiHandler != null)
                        uiHandler.sendMessage(msg);
                }
                moveIndex++;
                moveDialog.updateProgress(moveIndex);
                // The end-of-batch check is posted after every success; finishHandler ignores it
                // until moveIndex reaches selectedCount.
                finishHandler.sendEmptyMessageDelayed(0, 100L);
                // A cancel only takes effect here, between moves: the move already requested is
                // allowed to finish, and message 5 reports how many were done.
                if (cancelled)
                {
                    Message msg = new Message();
                    msg.obj = Integer.valueOf(moveIndex);
                    msg.what = 5;
                    if (uiHandler != null)
                        uiHandler.sendMessage(msg);
                    return;
                } else if (selectedApps.size()>moveIndex)
                {
                    PackageCleaner packageManager = new PackageCleaner(getAndroidContext());
                    try
                    {
                        packageManager.movePackage(selectedApps.get(moveIndex).getPackageName(), moveObserver, PackageManager.MOVE_INTERNAL);
                    }
                    catch (OptimizerException e)
                    {
                        e.printStackTrace();
                        // As when the first move cannot start: -1 makes finishHandler close the
                        // dialog and show the failure, once (the check posted above is replaced).
                        moveIndex = -1;
                        finishHandler.removeMessages(0);
                        finishHandler.sendEmptyMessageDelayed(0, 100L);
                        return;
                    }
                    moveDialog.setCurrentAppName((new StringBuilder()).append(getActivityResources().getString(R.string.appmgr_app_move_dialog_title)).append("\" ").append(selectedApps.get(moveIndex).getLabel()).append("\" ").toString());
                }
            } else
            {
            	// index keeps the failed app's position before moveIndex becomes -1, so the
            	// failure message can name that app.
            	int index = moveIndex;
            	moveIndex = -1;
                cancelled = true;
                
        		Logger.logInfo("AppMgrSdcardPage", "-1  1");
                // With moveIndex at -1 the posted check shows finishHandler's generic failure
                // dialog, and message 6 adds a second dialog that gives the reason.
                finishHandler.sendEmptyMessageDelayed(0, 100L);
                Message msg = new Message();
                msg.obj = selectedApps.get(index).getLabel();
                msg.arg1 = resultCode;
                msg.what = 6;
                if (uiHandler != null)
                    uiHandler.sendMessage(msg);
            }
            
    		Logger.logInfo("AppMgrSdcardPage", "packageName: "+ packageName +", resultCode: "+resultCode);
        }

        private PackageMoveObserver()
        {
            super();
        }
    }

    /**
     * Loads the list off the main thread and builds the page around it; it also serves as the
     * package filter handed to the lister.
     */
    final class LoadAppsTask extends AsyncTask implements Filter
    {

        // drops the packages not installed on external storage (the lister drops those this
        // answers true for), so the page lists the apps on the SD card
        @Override
        public final boolean test(Object info)
        {
            return (((PackageInfo)info).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0;
        }
        
        @Override
        protected final Object doInBackground(Object apps[])
        {
            // Runs on a worker thread: the lister returns the enabled packages that pass test, and
            // the adapter is built here too, with this load's select-all controller.
            return new AppMoveAdapter(getAndroidContext(), appScanner.listEnabled(this), selectAllController);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread once loading ends; the new adapter replaces the old one, so
            // any checks and the total start over.
            AppMoveAdapter loadedAdapter = (AppMoveAdapter)result;
            // Only the first entry with the fixed package name is removed; the loop stops there
            // because removing shifts the later indexes.
            for (int i = 0; i < loadedAdapter.getCount(); i++)
            {
                AppItem item = loadedAdapter.getItem(i);
                if (item.getPackageName().equals("com.lenovo.optimizer"))
                {
                    loadedAdapter.remove(item);
                    break;
                }
            }

            ListView listView = (ListView) findContentView(R.id.list);
            listView.setAdapter(loadedAdapter);
            appAdapter = loadedAdapter;
            TextView appCount = (TextView) findContentView(R.id.system_app_summary);
            String tmp = getAndroidContext().getString(R.string.appmgr_system_free_storage_internal,
            		StorageVolumes.getDataStorage().getStats().getDiskSize(getAndroidContext()));
    		HighlightText text = new HighlightText(tmp);
            text.highlight(getActivityResources().getColor(R.color.yellow), 7, tmp.length());
            appCount.setText(text.getText());
    		Animation in=AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);    		
    		Animation out=AnimationUtils.loadAnimation(activity, R.anim.slide_out_down);
    		sizeSwitcher.setInAnimation(in);
    		sizeSwitcher.setOutAnimation(out);
            // A fresh list has nothing checked, so the total is 0 and the switcher shows the item
            // count.
            selectedSize = Long.valueOf(0L);
            sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
            View title_layout = findContentView(R.id.app_summary_title);
            View btn_layout  =findContentView(R.id.bottom_area);
            View list_empty_layout  = findContentView(R.id.list_empty_view);
            list_empty_layout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            title_layout.setVisibility(View.VISIBLE);
            btn_layout.setVisibility(View.VISIBLE);
            // Row clicks, the size readout and the move button are wired only when isRooted() is
            // true; otherwise the readout and the button area are hidden.
            if(isRooted())
            {
            	sizeSwitcher.setVisibility(View.VISIBLE);

	            // A row click flips that item's check, syncs the select-all box, then adds or
	            // subtracts the item's size. Example: checking a 10 MB app and then a 5 MB app
	            // shows 15 MB; unchecking both brings the total to 0 and the item count returns.
	            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
	            {
	                public final void onItemClick(AdapterView parent, View view, int position, long id)
	                {
	                    appAdapter.toggleChecked(position);
	                    selectAllController.syncSelectAll();
	                    if(appAdapter.getItem(position).isChecked())
	                    {
	                    	selectedSize = selectedSize +appAdapter.getItem(position).getSize();
	                    }
	                    else
	                    {
	                    	selectedSize = selectedSize -appAdapter.getItem(position).getSize();
	                    }	                    
	                    sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
	                    if (selectedSize.longValue() == 0)
	                    {
	                    	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
	                    }
	                    
	                }
	            });
	            
	    		Button btn = (Button)findContentView(R.id.btn_move);
	    		btn.setText(R.string.appmgr_app_move_button_to_internal);
	    		btn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
		                // Checked rows are counted at press time; 0, or -1 with no adapter, leads
		                // to the no-target toast.
		                if (getSelectedCount() > 0)
		                {
		                    selectedCount = getSelectedCount();
		                    moveDialog = new ProgressBarDialog(activity);
		                    moveDialog.show();
		                    moveDialog.setTitle(R.string.appmgr_app_move_dialog_title);
		                    moveDialog.setMax(getSelectedCount());
		                    moveIndex = 0;
		                    cancelled = false;
		                    moveDialog.setProgress(0);
		                    moveDialog.setCancelable(false);
		                    moveDialog.disableStepMode();
		                    // Cancel is offered only for two or more apps, since a batch can only
		                    // stop between moves.
		                    if (getSelectedCount() > 1)
		                        moveDialog.setCancelListener(new View.OnClickListener()
		                        {
		                            public final void onClick(View view)
		                            {
		                                cancelled = true;
		                                moveDialog.dismiss();
		                                uiHandler.sendEmptyMessage(4);
		                            }
		                        });
		                    PackageCleaner packageManager = new PackageCleaner(getAndroidContext());

		                    // Rebuilt from the checked rows in list order, so moveIndex i always
		                    // refers to the i-th row that was checked at press time.
		                    if(selectedApps.isEmpty()==false)
		                    {
		                    	selectedApps.clear();
		                    }
		                    for(int i=0;i<appAdapter.getCount();i++)
		                    {
		                    	if(appAdapter.getItem(i).isChecked())
		                    	{ 		                    		
		                    		selectedApps.add(appAdapter.getItem(i));
		                    	} 
		                    }
		                    
		                    try
		                    {
		                        // Only the first move is requested here; each later one is started
		                        // by moveObserver when the previous one finishes.
		                        packageManager.movePackage(selectedApps.get(0).getPackageName(), moveObserver, PackageManager.MOVE_INTERNAL);
		                    }
		                    catch (OptimizerException e)
		                    {
		                        e.printStackTrace();
		                        moveIndex = -1;
                        		Logger.logInfo("AppMgrSdcardPage", "-1  2");
		                        finishHandler.sendEmptyMessageDelayed(0, 100L);
		                        return;
		                    }
		                    // Sent while moveIndex is 0 and selectedCount is above 0, so this
		                    // check finds the batch unfinished and does nothing.
		                    finishHandler.sendEmptyMessage(0);
		                    moveDialog.setMessage((new StringBuilder()).append(getActivityResources().getString(R.string.appmgr_app_move_dialog_title)).append("\" ").append(selectedApps.get(0).getLabel()).append("\" ").toString());
		                    
		                }
		                else
		                {
		                    CustomToast move_target_null_toast = new CustomToast(getAndroidContext(), R.string.appmgr_app_move_no_target, Toast.LENGTH_SHORT);
		                    move_target_null_toast.show();
		                }
						
					}
	    		});
	    		
            }
            else 
            {            	
            	sizeSwitcher.setVisibility(View.GONE);
            	btn_layout.setVisibility(View.GONE);
            }
            // An empty load replaces the list layout shown above with the empty-state view.
            if(loadedAdapter.getCount()==0)
            {
            	showEmptyState();
            }
            selectAllController.syncSelectAll();
            
            // The loading indicator is hidden only after the list or the empty state is in place.
            View progress = findContentView(R.id.progressBarEx);
            progress.setVisibility(View.GONE);
            

        }
        private PackageLister appScanner;
        private SelectAllController selectAllController;
        /**
         * Each load gets its own lister and controller. Building the controller looks up the
         * select-all box, so the layout must already be inflated, and it replaces the box's touch
         * listener.
         */
        private LoadAppsTask()
        {
            super();
            appScanner = new PackageLister(AppMoveSdcardPage.this.getAndroidContext());
            selectAllController = new SelectAllController();
        }

    }

    /**
     * Each call starts a new load and earlier tasks are not cancelled, so whichever task finishes
     * last sets appAdapter.
     */
    private void loadApps()
    {        
    	LoadAppsTask task = new LoadAppsTask();
    	task.execute(new Void[0]);    	
    }    

    /**
     * Hides the header, list and buttons and shows the empty view with its message; used when a
     * load finds no apps and when the list becomes empty.
     */
    private void showEmptyState()
    {
    	View title_layout = findContentView(R.id.app_summary_title);
        View btn_layout  =findContentView(R.id.bottom_area);
        View list_empty_layout  = findContentView(R.id.list_empty_view);
        ListView listview  = (ListView) findContentView(R.id.list);
        title_layout.setVisibility(View.GONE);
        listview.setVisibility(View.GONE);
        btn_layout.setVisibility(View.GONE);
        list_empty_layout.setVisibility(View.VISIBLE);
        ((TextView)findContentView(R.id.list_empty_view_text)).setText(R.string.appmgr_app_internal_movable_list_empty);
    }
    
    /**
     * Counts checked rows by scanning the adapter; returns -1 while no load has finished, which
     * callers that compare with > 0 treat as nothing selected.
     */
    public final int getSelectedCount()
    {
        int rs = 0;
        if (appAdapter == null)
        {
            rs = -1;
        } else
        {
            for (int i = 0; i < appAdapter.getCount(); i++)
            {
                AppItem item = appAdapter.getItem(i);
                if (item.isChecked())
                    rs++;
            }

        }
        return rs;
    }

    /**
     * Keeps the select-all box and the running total in step with the list; each adapter receives
     * the controller of the load that built it.
     */
    public final class SelectAllController implements android.view.View.OnClickListener
    {

        public final void onClick(View view)
        {
            syncSelectAll();
        }

        /**
         * Removes one item and refreshes the summary; the empty state follows once no items are
         * left.
         */
        public final void removeItem(AppItem apkinfo)
        {
            if (appAdapter != null)
            {
                appAdapter.remove(apkinfo);
                updateSummary();
                if ((appAdapter == null || appAdapter.getCount() == 0))
                {
                	showEmptyState();                    
                }
            }
        }

        /**
         * Adds or subtracts one item's size when its check changes. Example: from a 15 MB total,
         * unchecking a 5 MB item leaves 10 MB; reaching 0 shows the item count.
         */
        public final void updateSize(boolean ischeck, Long size)
        {
            if (appAdapter != null)
            {
                if (ischeck)
                {
                    selectedSize += size;
                } else
                {
                    selectedSize -= size;
                }
                sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
                if (selectedSize.longValue() == 0)
                {
                	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
                }
            }
        }        

        /**
         * Ticks the box only while the adapter reports every item as checked.
         */
        public final void syncSelectAll()
        {
            if (appAdapter != null)
                selectAllBox.setChecked(appAdapter.isAllChecked());
        }

        private CheckBox selectAllBox;

        public SelectAllController()
        {
            super();
            selectAllBox = (CheckBox)AppMoveSdcardPage.this
            		.findContentView(R.id.checkbox_select_all);
            // A touch listener does the toggling instead of a click listener, and the toggling
            // flag blocks a nested toggle while checkAll runs.
            selectAllBox.setOnTouchListener(new android.view.View.OnTouchListener()
            {
                private boolean toggling = false;

                public final boolean onTouch(View v, MotionEvent event)
                {
                    boolean rs = true;
                    // The toggle is done here on release and the event
                    // is consumed, so the box's own click does not toggle it a second time. Other
                    // actions return false and reach the box as usual.
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if (!toggling && appAdapter != null)
                        {
                            toggling = true;
                            boolean checked  = false;
                            // The new state is the opposite of the box's current one. Checking all
                            // sets the total to the adapter's full size and unchecking sets it to
                            // 0; a zero total, as with an empty list, shows the item count.
                            if (!selectAllBox.isChecked())
                            	checked = true;
                            selectAllBox.setChecked(checked);
                            appAdapter.checkAll(checked);
                            toggling = false;
                            if (checked)
                            {
                                selectedSize = appAdapter.getTotalSize();
                                sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), selectedSize.longValue()));
                            } else
                            {
                                selectedSize = Long.valueOf(0L);
                                sizeSwitcher.setText(Formatter.formatFileSize(getAndroidContext(), 0L));
                            }
                            if (selectedSize.longValue() == 0)
                            	sizeSwitcher.setText(String.valueOf(appAdapter.getCount()));
                        }
                    } else
                    {
                        rs = false;
                    }
                    return rs;
                }
            });
        }
    }
    /**
     * Makes the views the size switcher animates between; the switcher calls makeView twice when
     * its factory is set, so the gravity and color here apply to both.
     */
    public final class TextViewFactory implements ViewSwitcher.ViewFactory
    {

        public final View makeView()
        {
            TextView t = new TextView(context);
            t.setGravity(Gravity.TOP);
            t.setTextColor(getActivityResources().getColor(R.color.highlight));
            return t;
        }
        
        private Context context;
        public TextViewFactory(Context context)
        {
            this.context = context;
        }
    }

   public interface MoveCallback
    {
    	public void onPackageRemoved(AppItem pkg);
    	public void onRefresh();
    }



	
}

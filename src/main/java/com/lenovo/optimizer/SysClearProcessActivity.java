/*
 * Shows the running processes, lets the user pick which to clear, and clears the picked ones one
 * step at a time behind a progress dialog. Each onResume empties the adapter and starts a new
 * scan, and the adapter's refresh then redraws the list and the bottom bar and hides the spinner.
 * Unchecking a row puts its process on the white list and checking takes it off, with the
 * adapter's memory total adjusted to match. The clear button samples used memory and captures the
 * selected labels, then hands off to the handler, whose messages 0, 1 and 2 step the dialog and
 * remove processes while message 3 reports an empty selection.
 */
package com.lenovo.optimizer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.AbsActivity;
import com.galdevio.ui.CustomToast;
import com.galdevio.ui.DisabledServiceManager;
import com.galdevio.ui.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;

import galdevio.android.filesystem.MemoryInfo;
import galdevio.application.process.ProcessItem;

import unnamed.Logger;
import unnamed.RunningProcessAdapter;

public class SysClearProcessActivity extends AbsActivity implements
		ViewSwitcher.ViewFactory {
    
    /**
     * Set in onInitialize. The view holder, the handler and refreshBottom all read it, so they
     * rely on onInitialize having run first.
     */
    private RunningProcessAdapter adapter;
	/**
	 * Created anew for each clear run by message 0, and dismissed by message 1 once the last label
	 * has been shown.
	 */
	private ProgressBarDialog progressDialog;
	/**
	 * Cached in onInitialize and passed to ProcessItem.getIcon each time a row is bound.
	 */
	private PackageManager packageManager;


	/**
	 * Redraws the bottom bar whenever a row is bound or the list is refreshed, and ends the
	 * loading spinner on refresh.
	 */
	private final class MyRunningProcessAdapter extends RunningProcessAdapter {
	    
	    public MyRunningProcessAdapter(Context context) {
	        super(context);
	    }
	    
		/**
		 * Turns off the progress indicator that onResume switched on, after the list and the
		 * bottom bar have been redrawn.
		 */
		@Override
        public final void refresh() {
		    Logger.logError("ClearProcess", "MyRunningProcessAdapter onScanFinished="+System.currentTimeMillis());
	        notifyDataSetChanged();
	        refreshBottom();
	        setProgressShown(false);
        }
		
		/**
		 * A fresh ProcessViewHolder is built on every bind and stored under the view's own id.
		 * This keyed tag is separate from the plain tag, which the holder sets to the item.
		 */
		@Override
        protected final void bindView(View convertView, ProcessItem item) {
	        convertView.setTag(convertView.getId(), new ProcessViewHolder(convertView, item));

	        ProcessViewHolder itemHolder = (ProcessViewHolder) convertView.getTag(convertView.getId());
	        
	        String memory;
	        String label = item.getBaseLabel(getContext());
            itemHolder.systemNameView.setText(label);
            // A size already set on the item wins; otherwise the text comes from the process
            // info's memory figure.
            if (item.isSizeSet()) {
                memory = item.getSizeText(getContext());
            } else {
                memory = item.getInfo().getMemoryText(getContext());
            }
            
            itemHolder.contentView.setText(SysClearProcessActivity.this.getResources().getString(
                    R.string.sysclear_background_process, memory));
            itemHolder.typeIcon.setImageDrawable(item.getIcon(
                    SysClearProcessActivity.this, packageManager));
            // The check-change listener is already attached at this point. It acts only when the
            // new state differs from item.isChecked(), so restoring the item's own state leaves
            // the totals and the white list untouched.
            itemHolder.checkBox.setChecked(item.isChecked());
            refreshBottom();
        }
	}

	/**
	 * Looks up one row's views and wires its checkbox to the item, so each bind gets a listener
	 * bound to that row's current item.
	 */
	private final class ProcessViewHolder {
		private TextView systemNameView = null;
		private TextView contentView = null;
		private TextView commentView = null;
		private ImageView typeIcon = null;
		private CheckBox checkBox = null;

		public ProcessViewHolder(View convertView, final ProcessItem item) {
			this.systemNameView = (TextView) convertView
					.findViewById(R.id.txt_sysclear_system_name);
			this.contentView = (TextView) convertView
					.findViewById(R.id.txt_sysclear_system_content);
			this.commentView = (TextView) convertView
					.findViewById(R.id.comment);

			DisabledServiceManager suggestMgr = DisabledServiceManager
					.getInstance(SysClearProcessActivity.this);
			CharSequence strComment = suggestMgr.getLabel(
					SysClearProcessActivity.this, item.getPackageName());
			// Null means there is no label for this package, so the line is removed from the
			// layout instead of being left blank.
			if (strComment == null) {
				commentView.setVisibility(View.GONE);
			} else {
			    commentView.setVisibility(View.VISIBLE);
				commentView.setText(strComment);
			}

			this.typeIcon = (ImageView) convertView
					.findViewById(R.id.img_sysclear_system_type);

			this.checkBox = (CheckBox) convertView
					.findViewById(R.id.ckb_sysclear_system_checked);

			// In deep mode the checkbox is hidden and no listener is attached, so rows cannot be
			// toggled through it.
			if (adapter.isDeepMode()) {
			    checkBox.setVisibility(View.GONE);
			} else {
    			checkBox.setVisibility(View.VISIBLE);
    			this.checkBox
    					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    
    						@Override
    						public void onCheckedChanged(CompoundButton buttonView,
    								boolean isChecked) {
    						    Logger.logDebug("ClearProcess", "item.isChecked() : " + item.isChecked());
    						    Logger.logDebug("ClearProcess", "isChecked : " + isChecked);
    						    // Skips calls where the box already matches the item, such as the
    						    // setChecked in bindView. Without this guard, the same size would
    						    // be added to or subtracted from the total again.
    						    if (item.isChecked() != isChecked) {
    						        lastProcessName = item.getBaseLabel(getAndroidContext());
    						        
    						        Logger.logDebug("ClearProcess", "processName : " + item.getInfo().getProcessName());
    		                        Logger.logDebug("ClearProcess", "packageName : " + item.getInfo().getPackageName());
    						        
    		                        item.setChecked(isChecked);
    						        if (item.isChecked()) {
    	                                // Checking adds the item's memory to the total and calls
    	                                // removeFromWhiteList. Unchecking subtracts it, calls
    	                                // addToWhiteList and shows the add_into_protectd_list
    	                                // toast.
    	                                adapter.updateMemoryTotal(true, item.getSize());
    	                                adapter.removeFromWhiteList(item);
    						        } else {
    	                                String label = item.getBaseLabel(getAndroidContext());
                                        String addIgnoreList = getAndroidContext().getString(
                                                R.string.add_into_protectd_list, new Object[] { label });
                                        CustomToast toast = new CustomToast(getAndroidContext(), addIgnoreList, Toast.LENGTH_SHORT);
                                        toast.show();
                                        
                                        adapter.updateMemoryTotal(false, item.getSize());
                                        adapter.addToWhiteList(item);
    						        }
    			                    
    			                    // Rebinding rebuilds each row's holder and listener from the
    			                    // updated items.
    			                    adapter.notifyDataSetChanged();
    						        refreshBottom();
    						    }
    						}
    					});
			}
			// The plain tag holds the item itself, while the holder sits under the id-keyed tag
			// set in bindView.
			convertView.setTag(item);
		}
	}

	@Override
	protected final int getContentLayoutId() {
		return R.layout.sysclear_process;
	}

	@Override
	protected final void initListeners() {
		this.setTitle(R.string.item_label_process);
		// The title button opens the white-list screen and slides it in from the right.
		setTitleButtonText(R.string.sysclear_whitelist);
		setTitleButtonListener(new View.OnClickListener(){

		    public final void onClick(View v) {
		        Intent intent = new Intent("android.intent.action.VIEW");
		        intent.setClass(SysClearProcessActivity.this,
		                SysClearProcessWhiteListActivity.class);
		        startActivity(intent);
		        SysClearProcessActivity.this.overridePendingTransition(R.anim.slide_in_right,
		                R.anim.slide_out_left);
		    }});
	}
	
	private TextView bottomLeftText = null;
	private String lastTotalMemoryText = null;
	private TextSwitcher bottomRightSwitcher = null;
	private Button clearButton;

    @Override
	protected final void onInitialize(Bundle savedInstanceState) {
		this.packageManager = getPackageManager();
		// The adapter also serves as the list's click and long-click listener.
		adapter = new MyRunningProcessAdapter(this);
		ListView listview = (ListView) findViewById(R.id.list);
		
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(adapter);
		listview.setOnItemLongClickListener(adapter);

		this.bottomLeftText = (TextView) findViewById(R.id.bottom_bar_text_left);
		
		this.bottomRightSwitcher = (TextSwitcher) findViewById(R.id.bottom_bar_text_right);
		// makeView supplies the views the switcher swaps between, and the slide animations below
		// play each time its text is replaced.
		bottomRightSwitcher.setFactory(this);

		Animation in = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_up);
		Animation out = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_down);
		bottomRightSwitcher.setInAnimation(in);
		bottomRightSwitcher.setOutAnimation(out);

		final Button btn = this.clearButton = (Button) findViewById(R.id.sysclear_btn_clear);
		// The first label uses the adapter's item count. refreshBottom later replaces it with the
		// checked count.
		btn.setText(getResources().getString(
				R.string.sysclear_clear_one_key_process, adapter.getCount()));

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Used memory is sampled before anything is removed, so message 2 can report the
				// difference.
				MemoryInfo oldsystemMemory = new MemoryInfo();
				memoryBefore = oldsystemMemory.getUsedMemory();
				processNames = adapter.getSelectedLabels();
				// Null labels mean nothing is selected. Message 3 then shows the empty toast, and
				// no dialog opens.
				if (processNames == null) {
					Message m = new Message();
					m.what = 3;
					handler.sendMessage(m);
				} else {
				    processesToKill = adapter.getCheckedProcesses();

				    Logger.logDebug("ClearProcess", "after kill process");
					Message m = new Message();
					m.what = 0;
					handler.sendMessage(m);
				}
			}
		});

	}

    @Override
	protected void onResume() {
        Log.d("ClearProcess", "onResume");
	    // Every resume discards the old list and rescans. The spinner stays on until the adapter's
	    // refresh hides it.
	    setProgressShown(true);
	    adapter.clearAll();
	    adapter.startScan();
		super.onResume();
	}

	/**
	 * Runs the clear on the main thread as a chain of messages spaced messageDelayMs apart: 0
	 * opens the dialog, each 1 advances one label, and 2 finishes. With three labels, 0 at t=0
	 * removes the first process, 1 at 150 and 300 ms removes the second and third, and 1 at 450 ms
	 * reaches index 3, dismisses the dialog and posts 2 for 600 ms.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				progressDialog = new ProgressBarDialog(
						SysClearProcessActivity.this);
				progressDialog.show();
				progressDialog.setContentView(R.layout.appmgr_dialog_progressbar);
				progressDialog.setTitle(R.string.process_clean_dialog_title);
				// The dialog runs from 0 to the number of selected labels. processNames is
				// non-null here because the click sends message 0 only in that case.
				progressDialog.setMax(processNames.length);
				progressIndex = 0;
				progressDialog.setProgress(progressIndex);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.process_clean_ing,
						processNames[progressIndex]));
				Message msgChange = this.obtainMessage(1);
				this.sendMessageDelayed(msgChange, messageDelayMs);
				
				// 杀进程
				if (processesToKill != null && processesToKill.size() > 0) {
				    // Each step takes one process off the front of the list and removes it through
				    // the adapter, so removals keep pace with the dialog.
				    ProcessItem info = processesToKill.get(0);
                    processesToKill.remove(0);
                    Logger.logDebug("ClearProcess", "kill " + info.getBaseLabel(SysClearProcessActivity.this));
                    adapter.removeProcess(info);
				}
				break;
			}
			case 1:
				// The index advances before the check, so reaching processNames.length means every
				// label has already been shown.
				++progressIndex;
				// A null label array here ends the run with the empty toast instead of a summary.
				if (processNames == null) {
					Message msgEnd = this.obtainMessage(3);
					this.sendMessage(msgEnd);
				} else {
				    // Past the last label the dialog closes, and message 2 follows after one more
				    // delay.
				    if (progressIndex >= processNames.length) {
				        progressDialog.dismiss();
				        Message msgChange = this.obtainMessage(2);
				        this.sendMessageDelayed(msgChange, messageDelayMs);
				        
				    } else {
				        progressDialog.setCurrentAppName(getString(
				                R.string.process_clean_ing,
				                processNames[progressIndex]));
				        progressDialog.updateProgress(progressIndex);
				        
				        Message msgChange = this.obtainMessage(1);
				        this.sendMessageDelayed(msgChange, messageDelayMs);
				        
				        // 杀进程
				        if (processesToKill != null && !processesToKill.isEmpty() 
				                && progressIndex < processNames.length) {
				            ProcessItem info = processesToKill.get(0);
				            processesToKill.remove(0);
				            Logger.logDebug("ClearProcess", "kill " + info.getBaseLabel(SysClearProcessActivity.this));
				            adapter.removeProcess(info);
				        }
				    }
				}
				break;
			case 2:
				// Anything left in the list is dropped and the adapter clears its processes. The
				// list and bottom bar are then redrawn.
				if(processesToKill != null) {
				    processesToKill.clear();
				    adapter.clearProcesses();
				}
				adapter.notifyDataSetChanged();
				refreshBottom();
				
				// Released memory is the used figure captured at click time minus the current one,
				// so 900 MB before and 850 MB now gives 50 MB. A result of zero or below shows no
				// toast.
				releasedMemory = memoryBefore - new MemoryInfo().getUsedMemory();
                if (releasedMemory > 0) {
                    String text = Formatter.formatFileSize(SysClearProcessActivity.this, releasedMemory);
                    String message = SysClearProcessActivity.this.getString(
                            R.string.clear_process_success_release_memory, text, null);
                    CustomToast toast = new CustomToast(SysClearProcessActivity.this, message,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
				break;
			case 3:
				CustomToast toast = new CustomToast(SysClearProcessActivity.this,
						R.string.process_clean_empty, Toast.LENGTH_SHORT);

				toast.show();
				break;
			}
		}
	};

	/**
	 * Delay between handler steps, in milliseconds.
	 */
	private final int messageDelayMs = 150;
	/**
	 * Index into processNames of the label the dialog currently shows. Message 0 resets it to 0.
	 */
	private int progressIndex = 0;

	/**
	 * Selected labels captured on click. The dialog's maximum and its messages come from this
	 * array.
	 */
	private String[] processNames = null;

	/**
	 * Processes still to remove in the current run, consumed from the front by messages 0 and 1.
	 */
	private List<ProcessItem> processesToKill = new ArrayList<ProcessItem>();
	

	@Override
	protected final Intent getBackIntent() {
		return null;
	}

	@Override
	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getResources().getColor(R.color.highlight));
		return t;
	}
	
	/**
	 * Stays -1 until the first clear click samples used memory.
	 */
	private long memoryBefore = -1;
    private String lastProcessName = null;
	private long releasedMemory = 0;
	
    /**
     * 
     * 显示进程缓存和可用内存大小，以及按钮文本
     */
    private void refreshBottom() {
        // A new MemoryInfo is created on each call, so the figures reflect memory at redraw time.
        MemoryInfo memoryInfo = new MemoryInfo();
        CharSequence freeMemoryText = getResources().getString(
                R.string.sysclear_free_memory,
                memoryInfo.getUsedMemoryText(SysClearProcessActivity.this),
                memoryInfo.getUsedPercentText());

        clearButton.setText(getResources().getString(
                R.string.sysclear_clear_one_key_process, adapter.getCheckedCount()));

        String totalText = Formatter.formatFileSize(SysClearProcessActivity.this,
                adapter.getTotalMemory());
        // Setting text on the switcher plays its slide animation, so the text is set only when the
        // formatted total changes. For example, "12 MB" arriving twice animates once.
        if (lastTotalMemoryText == null
                || !lastTotalMemoryText.equals(totalText)) {
            bottomRightSwitcher.setText(totalText);
        }
        lastTotalMemoryText = totalText;
        
        bottomLeftText.setText(freeMemoryText);
        // The highlight runs from index 5 to the end of the free-memory text. The formatted string
        // must be at least 5 characters long for setSpan to accept the range.
        int activeTextLen = 5;
        
        SpannableStringBuilder spannable = new SpannableStringBuilder(freeMemoryText);
        spannable.setSpan(new ForegroundColorSpan(
                getResources().getColor(R.color.highlight)), activeTextLen,
                freeMemoryText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Replaces the plain text set above with the highlighted copy.
        bottomLeftText.setText(spannable);
    }
}

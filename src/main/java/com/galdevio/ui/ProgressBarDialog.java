/*
 * Shows a modal progress popup with a bar, item counters, a percentage and the current item's
 * name. Callers set the maximum and push progress values. Each push posts a message to a Handler
 * made in onCreate, which recomputes the bar and percentage from progress divided by max and
 * restarts the bar's animation. The handlers and views are made in onCreate, so the dialog must be
 * created before setProgress, updateProgress or setCurrentAppName are called. The Back key does
 * not close it.
 */
package com.galdevio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.optimizer.R;

import java.text.NumberFormat;

/**
 * An AlertDialog that shows a progress bar with counters and a percentage.
 */

public final class ProgressBarDialog extends AlertDialog {

	private Context context;
    /**
     * Creates the dialog for the given context.
     *
     * @param context a context
     */
	
    public ProgressBarDialog(Context context) {
        super(context);
        this.context = context;
    }
    
    private double max;
    private TextView title ;
    private TextView message ;
    private String appName;
    private boolean stepMode = false;
    
    private ProgressBar progressBar;
    private TextView countView;
    private TextView maxCountView;
    private boolean countersHidden = false;
    /**
     * Formats a fraction as a percentage, so 0.25 is shown as 25% in the default locale's style.
     */
    private static final NumberFormat percentFormat = NumberFormat.getPercentInstance();
    private TextView percentView;
    /**
     * Both handlers use the no-argument constructor, so they run on the thread that executed
     * onCreate and let other threads request view updates.
     */
    private Handler progressHandler;
    private Handler messageHandler;
    private double progress = 0;
    private double stepProgress = 0;
    
	/**
	 * Only affects later setProgress and setMax calls, so it must come before them to keep the
	 * counter views hidden.
	 */
	public final void hideCounters() {
		countersHidden = true;
	}
    @Override
    public final void setTitle(int titleId) { 
    	title = (TextView) findViewById(R.id.dialog_factory_title);
    	title.setText(titleId);
    }
    
	@Override
	public final void setTitle(CharSequence text) { 
		title = (TextView) findViewById(R.id.dialog_factory_title);
		title.setText(text);
	}
	
	@Override
	public final void setMessage(CharSequence text) {
		message = (TextView) findViewById(R.id.installing_appname);
		message.setText(text);
	}
	
	public final void showCancelMessage() {
		message = (TextView) findViewById(R.id.installing_appname);
		message.setText(R.string.dialog_cancel_message);
	}
    
    /**
     * Writes the raw value to the bar and count views, then updateProgress posts a recalculation
     * that overwrites the bar and percentage with value / max; with max 200 and value 50 the bar
     * ends at 25. It touches views directly, so it must run on the UI thread.
     */
    public final void setProgress(int value) {
    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
    	progressBar.setProgress(value);
    	progressBar.setSecondaryProgress(value);
        updateProgress(value);
        if (!countersHidden) {
        	TextView text_icon = (TextView) findViewById(R.id.icon);
        	text_icon.setVisibility(View.VISIBLE);
        	
        	countView = (TextView) findViewById(R.id.installed_count);
        	countView.setVisibility(View.VISIBLE);
        	countView.setText(String.valueOf(value));
        	
        	percentView  = (TextView) findViewById(R.id.installed_percent);
        	percentView.setVisibility(View.VISIBLE);
        	percentView.setText(String.valueOf(value));
        }
    }
    
    /**
     * The counter shows the raw maximum, while the stored value becomes the divisor used by the
     * progress handler.
     */
    public final void setMax(int max) {
        if  (!countersHidden) {
        	maxCountView = (TextView) findViewById(R.id.max_count);
        	maxCountView.setVisibility(View.VISIBLE);
            maxCountView.setText(String.valueOf(max));
        }
        this.max = max;
    }
    
    public final void setCancelListener(View.OnClickListener l) {
    	View cancelButton = findViewById(R.id.btn_cancel_linear);
    	cancelButton = findViewById(R.id.btn_cancel);
    	cancelButton.setVisibility(View.VISIBLE);
    	cancelButton.setOnClickListener(l);
    }
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        
        super.onCreate(savedInstanceState);
       
        progressHandler = new Handler() {

            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (stepMode) {
                	double progressPercent = progress / max;
                	double stepMax = (progress + 1 / max);
                	double stepProgressPercent = stepProgress / 100;
                	if (stepProgressPercent >= stepMax) {
                		progressBar.setProgress((int) (stepMax * 100));
                		progressBar.setSecondaryProgress((int) (stepMax * 100));
                		percentView.setText(String.valueOf(percentFormat.format(stepMax)));

                	} else {
                		progressBar.setProgress((int) stepProgress + (int) (progressPercent * 100));
                		progressBar.setSecondaryProgress((int) stepProgress + (int) (progressPercent * 100));
                		percentView.setText(String.valueOf(percentFormat.format(stepProgressPercent + progressPercent)));
                	}
                } else {
                	// The bar is set in hundredths of the fraction: progress 3 of max 12 gives
                	// 0.25, so setProgress(25) and the text 25%.
                	double progressPercent = progress / max;
                	// show a small start value before the first item is done
                	if (progress == 0) {
                		// The floor depends on the maximum: max 10 gives 1/20 = 5%, max 30 gives
                		// 2%, and max 100 gives 1%. It also covers max still being 0 before
                		// setMax, where 0 / 0 would be NaN.
                		if (max < 20) {
                			progressPercent = (double)1 / 20;
                		} else if (max >= 20 && max < 50){
                			progressPercent = (double)1 / 50;
                		} else {
                			progressPercent = (double)1 / 100;
                		}
                	}
                	progressBar.setProgress((int) (progressPercent * 100));
                	progressBar.setSecondaryProgress((int) (progressPercent * 100));
                	percentView.setText(String.valueOf(percentFormat.format(progressPercent)));
                }
                countView.setText(String.valueOf((int) progress));
                // Layer index 2 of the bar's progress drawable must be an AnimationDrawable, or
                // this cast throws; it is started again on every update.
                LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
     			AnimationDrawable animationDrawable = (AnimationDrawable) layerDrawable.getDrawable(2);
     			animationDrawable.start();
            }
        };
        
        messageHandler = new Handler() {

            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                // message is set only by setMessage or showCancelMessage, so one of them must run
                // before an app name is posted.
                message.setText(appName);
            }
        };
        
        View dialog_progressbar = factory.inflate(R.layout.appmgr_dialog_progressbar, null);
        progressBar = (ProgressBar) dialog_progressbar.findViewById(R.id.progressBar);
        countView = (TextView) dialog_progressbar.findViewById(R.id.installed_count);
        percentView  = (TextView) dialog_progressbar.findViewById(R.id.installed_percent);
        title = (TextView) findViewById(R.id.dialog_factory_title);
        // The posted update runs after onCreate returns and the content view is set, using the
        // views just inflated; with max still 0 it shows the 5% start value.
        postProgressUpdate();
        setContentView(dialog_progressbar);
    }
    
    private void postProgressUpdate() {
    	progressHandler.sendEmptyMessage(0);
    }
    
    /**
     * Can be called from a worker thread, since the view changes happen in the handler, but
     * onCreate must have run first.
     */
    public final void updateProgress(int value) {
    	this.stepProgress = 0;
    	this.progress = value;
    	postProgressUpdate();
    }
    
    public final void disableStepMode() {
    	this.stepMode = false;
    }
    
    /**
     * The name is stored before posting, so the handler reads the latest value.
     */
    public final void setCurrentAppName(String appName) {
    	this.appName = appName;
    	messageHandler.sendEmptyMessage(0);
    }

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("ProgressBarDialog", "------keyCode = " + keyCode);
		// Returning false without calling the superclass skips Dialog's own Back handling, which
		// would otherwise cancel the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public final void onAttachedToWindow() {
		Log.i("ProgressBarDialog", "------onAttachedToWindow()");
		super.onAttachedToWindow();
	}
	
	public final void hideProgressBar() {
		View progressBar = findViewById(R.id.progressBar);
		// findViewById returns null until the content view is set, so this does nothing before
		// onCreate.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		
	}
}

/*
 * Shows a message in a toast whose view comes from the toast_opt layout instead of the platform
 * default. Both constructors run the same steps, one taking text and the other a string resource
 * id, and both place the toast at the top centre, pushed down by ten sixteenths of the display
 * height.
 */
package com.galdevio.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.optimizer.R;

public final class CustomToast extends Toast{
	
  private TextView textView;
  private Context context;
	
  public CustomToast(Context context, CharSequence text, int duration){
    super(context);
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	int height = wm.getDefaultDisplay().getHeight();
	this.context = context;
    LayoutInflater inflate =
    (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflate.inflate(R.layout.toast_opt, null);
    textView = (TextView) v.findViewById(R.id.text);
    setView(v);
    textView.setText(text);
    setDuration(duration);
    // The y offset is measured from the top edge, so a 1280-pixel-high display gives 1280 * 10 /
    // 16 = 800 pixels; integer division drops any fraction.
    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, height * 10 / 16);
  }
  public CustomToast(Context context, int resource, int duration){
	    super(context);
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		this.context = context;
	    LayoutInflater inflate =
	    (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflate.inflate(R.layout.toast_opt, null);
	    textView = (TextView) v.findViewById(R.id.text);
	    
	    setView(v);
	    textView.setText(resource);
	    setDuration(duration);
	    setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL , 0, height * 10 / 16);
	  }
}

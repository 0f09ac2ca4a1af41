/*
 * A title view that inflates its own layout and gives setters for its name text and its size text.
 */
package com.lenovo.optimizer.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.optimizer.R;

public class DiskViewTitle extends LinearLayout {

	private TextView nameView = null;
	private TextView sizeView = null;

	public DiskViewTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		// nameView is still null during construction, so each instance inflates its layout once.
		if (nameView == null) {
			inflate(context, R.layout.disktitleview, this);
			nameView = (TextView) findViewById(R.id.sdcard_name);
			sizeView = (TextView) findViewById(R.id.sdcard_size);
		}
	}

	public final void setName(CharSequence value) {
		nameView.setText(value);
	}

	public final void setSize(CharSequence value) {
		sizeView.setText(value);
	}
}

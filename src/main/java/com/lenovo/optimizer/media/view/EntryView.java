/*
 * A row view showing a swatch image, a name and a size; both constructors inflate the same layout
 * through init, and the setters update each child, including the colour of the size text.
 */
package com.lenovo.optimizer.media.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.optimizer.R;

public class EntryView extends LinearLayout {

	private TextView nameView = null;
	private TextView sizeView = null;
	private ImageView imageView = null;

	public EntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EntryView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The nameView check means the layout is inflated into this view only once, even if init is
	 * called again.
	 */
	private void init(Context context) {
		if (nameView == null) {
			inflate(context, R.layout.diskitemview, this);
			imageView = (ImageView) this.findViewById(R.id.image);
			nameView = (TextView) this.findViewById(R.id.name);
			sizeView = (TextView) this.findViewById(R.id.size);
		}
	}

	public final void setImage(Drawable image) {
		imageView.setImageDrawable(image);
	}

	public final void setSize(String size) {
		sizeView.setText(size);
	}

	public final void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * Changes only the colour of the size text; the name keeps the colour set by the layout.
	 */
	public final void setSizeColor(int color) {
		sizeView.setTextColor(color);
	}
}

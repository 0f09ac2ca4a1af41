/*
 * Vertical, centred container whose fade and frame animation follow its visibility: becoming
 * visible fades it in and starts the animation set as the image's background, while becoming
 * invisible or gone fades it out and stops it.
 */
package com.galdevio.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.optimizer.R;

public class ImageAnimLayout extends LinearLayout {

	private ImageView animView;
	private AnimationDrawable animation = null;

	public ImageAnimLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		View view = inflate(context, R.layout.img_anim_layout, this);
		animView = (ImageView) view.findViewById(R.id.imgAnim);
		// Assumes the imgAnim background is an AnimationDrawable; a null background leaves
		// animation null, which the checks below allow for.
		animation = (AnimationDrawable) animView.getBackground();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		switch (visibility) {
		case View.VISIBLE:
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			// The isRunning checks keep a repeated visibility change from restarting a running
			// animation or stopping a stopped one.
			if (animation != null && !animation.isRunning())
				animation.start();
			break;
		case View.INVISIBLE:
		case View.GONE:
			startAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
			if (animation != null && animation.isRunning())
				animation.stop();
			break;

		default:
			break;
		}
	}
}

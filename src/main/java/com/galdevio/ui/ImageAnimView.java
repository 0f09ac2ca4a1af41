/*
 * Custom view that draws a logo while idle and cycles through four phone frames while visible.
 * Showing the view starts a background thread that requests a redraw about every 100 ms through
 * postInvalidate, and each onDraw draws the current frame and advances frameIndex, wrapping from 3
 * back to 0. Hiding it sets idle, which ends the thread's loop after one more redraw.
 */
package com.galdevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.optimizer.R;

public class ImageAnimView extends View implements Runnable {
	private Bitmap logo, frames[];
	private Thread animThread;
	private boolean idle = true;
	private int frameIndex = 0;

	public ImageAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frames = new Bitmap[4];
		logo = loadBitmap(R.drawable.logo);
		frames[0] = loadBitmap(R.drawable.phone_anim1);
		frames[1] = loadBitmap(R.drawable.phone_anim2);
		frames[2] = loadBitmap(R.drawable.phone_anim3);
		frames[3] = loadBitmap(R.drawable.phone_anim4);

		// Created but not started here; showing the view starts a fresh thread.
		animThread = new Thread(this);
	}

	private Bitmap loadBitmap(int id) {
		BitmapDrawable bitDraw = (BitmapDrawable) getResources().getDrawable(id);
		return bitDraw.getBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing the logo resets frameIndex, so the next showing starts from the first frame.
		if (idle) {
			canvas.drawBitmap(logo, 0, 0, null);
			frameIndex = 0;
		} else {
			canvas.drawBitmap(frames[frameIndex], 0, 0, null);
			++frameIndex;
			if (frameIndex == frames.length) {
				frameIndex = 0;
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		switch (visibility) {
		case View.VISIBLE:
			// run() drops its thread when it ends, and an ended thread cannot start again, so
			// each showing after that gets a new one. idle is cleared first, so the new thread's
			// loop runs.
			if (animThread == null || !animThread.isAlive()) {
				idle = false;
				animThread = new Thread(this);
				animThread.start();
			}
			break;
		case View.INVISIBLE:
		case View.GONE:
			idle = true;
			break;

		default:
			break;
		}
	}

	@Override
	public void run() {
		while (!idle) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			postInvalidate();
		}
		// One last redraw after the loop, so onDraw, now seeing idle, puts the logo back.
		postInvalidate();
		animThread.interrupt();
		animThread = null;
	}
}

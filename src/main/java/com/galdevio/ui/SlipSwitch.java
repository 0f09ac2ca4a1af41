/*
 * Slide switch drawn from bitmaps: a background for on or off, with a thumb bitmap on top. While a
 * finger is down the thumb follows its x position, centred on it and clamped to the track, and on
 * release the state comes from where the finger lifted. The on bitmap's size sets both the
 * measured size and the touch area.
 */
package com.galdevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlipSwitch extends View implements View.OnTouchListener {
	// 定义第一个图和第二的图的地址
	private Bitmap onBitmap;
	private Bitmap offBitmap;
	// 开关状态，true为on
	private boolean onOff;
	// touching
	private boolean touching = false;
	// 滑动时手指第一次点击的位置的X坐标
	private float downX;
	// 定义当前的X坐标位置
	private float currentX;
	// interface
	private SlipListener listener;
	// 设置开关动作监听是否开启
	private boolean notifyEnabled = false;
	// record onBitmap rectangle
	private Rect onRect;
	// record offBitmap rectangle
	private Rect offRect;
	// slip btn bitmap
	private Bitmap slipBtnBitmap;

	public SlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrixOn = new Matrix();
		Paint paint = new Paint();
		// 绘制（on,off）开关图片
		if (currentX < (onBitmap.getWidth() / 2)) {
			canvas.drawBitmap(offBitmap, matrixOn, paint);
		} else {
			canvas.drawBitmap(onBitmap, matrixOn, paint);
		}
		float slipBtnX;
		// touching
		if (touching) {
			// 对一些边界问题进行处理
			if (currentX > onBitmap.getWidth())
				slipBtnX = onBitmap.getWidth() - slipBtnBitmap.getWidth();
			else
				slipBtnX = currentX - slipBtnBitmap.getWidth() / 2;
		} else {
			if (onOff)
				slipBtnX = onRect.left;
			else
				slipBtnX = offRect.left;
		}
		// 对滑块边界问题进行处理
		if (slipBtnX < 0)
			slipBtnX = 0;
		else if (slipBtnX > onBitmap.getWidth() - slipBtnBitmap.getWidth())
			slipBtnX = onBitmap.getWidth() - slipBtnBitmap.getWidth();
		// 绘制滑块
		canvas.drawBitmap(slipBtnBitmap, slipBtnX, 0, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Ignores the measure specs: the view is exactly the on bitmap's size.
		setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the on bitmap's area returns false without marking a touch or
			// redrawing, so the state stays as it was.
			if (event.getX() > onBitmap.getWidth() || event.getY() > onBitmap.getHeight())
				return false;
			// 置当前的状态为正在进行移动状态
			touching = true;
			// 获得当前X的坐标位置
			downX = event.getX();
			currentX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			// The new state depends on where the finger lifts, not on distance from downX: with a
			// 100-pixel on bitmap, lifting at x 50 turns it on and at 49 turns it off.
			boolean lastOnOff = onOff;
			// 根据当前x坐标的位置来判断手指松开后开关状态应是怎样的。
			if (event.getX() >= (onBitmap.getWidth() / 2)) {
				onOff = true;
			} else {
				onOff = false;
			}
			// 状态改变时不回调监听
			if (notifyEnabled)
				if (lastOnOff != onOff) {
					SlipListener l = listener;
					boolean state = onOff;
				}
			break;
		}
		// 重新绘制界面
		invalidate();
		return true;
	}

	public interface SlipListener {
	}

}

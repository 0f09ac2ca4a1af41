/*
 * Menu dialog whose rows stay hidden until a setter gives them a listener; onCreate places the
 * window at the top right with its own animation and sets the prebuilt menu view as content. A
 * touch that reaches onTouchEvent, not handled by the menu's views, dismisses it.
 */
package com.galdevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.lenovo.optimizer.R;

/**
 * Dropdown menu dialog placed at the top right. menuView is inflated in the constructor, so the
 * listener setters work before show(); each shows the row it gives a listener, the others stay hidden.
 */
public final class PopupMenuDialog extends Dialog {

	private AdapterView.OnItemClickListener itemClickListener = null;
	private View menuView;
	private final Context context;
	/**
	 * Second dialog in the same style, not shown by this class; onCreate reads its window
	 * attributes as the base for this dialog's window.
	 */
	private Dialog dialog;

	public PopupMenuDialog(Context context) {
		super(context, R.style.menu_style);
		this.context = context;
		dialog = new Dialog(context, R.style.menu_style);
		menuView = View.inflate(context, R.layout.popup_menu_layout, null);
	}

	public final void setUpdateListener(View.OnClickListener onClickListener) {
		View v = menuView.findViewById(R.id.update);
		v.setOnClickListener(onClickListener);
		v.setVisibility(View.VISIBLE);
	}

	public final void setAboutListener(View.OnClickListener onClickListener) {
		View v = menuView.findViewById(R.id.about);
		v.setOnClickListener(onClickListener);
		v.setVisibility(View.VISIBLE);
	}
	
	public final void setDamagedListener(View.OnClickListener onClickListener) {
		View v = menuView.findViewById(R.id.damaged);
		v.setOnClickListener(onClickListener);
		v.setVisibility(View.VISIBLE);
	}
	public final void setDuplicateListener(View.OnClickListener onClickListener) {
		View v = menuView.findViewById(R.id.duplicate);
		v.setOnClickListener(onClickListener);
		v.setVisibility(View.VISIBLE);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		dismiss();
		return super.onTouchEvent(event);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = PopupMenuDialog.this.getWindow();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// y is an offset in pixels from the top edge, given the TOP gravity set next.
		lp.y = 70;
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		win.setAttributes(lp);
		win.setWindowAnimations(R.style.dialogWindowAnimRightTop);
		// Set after the window attributes and animation, so the menu appears with the placement
		// above.
		setContentView(menuView);
	}
}

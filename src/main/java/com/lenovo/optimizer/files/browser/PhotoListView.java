/*
 * Extends ExpandableListView with a header that is pinned but not added as a child. setHeaderView
 * stores the header, and onMeasure and onLayout size and place it by hand. pinHeader runs on every
 * scroll and layout: it asks the GroupedListAdapter for the top row's header state, fills the
 * header and places it. dispatchDraw draws the header over the rows, and onTouchEvent treats an up
 * event inside it as a tap that toggles its group. With no header view, or an adapter of another
 * type, the list behaves as a plain ExpandableListView.
 */
package com.lenovo.optimizer.files.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The photo page's list: one group of rows per folder, all open at first. The header of the group
 * at the top stays pinned over the list while its rows scroll by, and is pushed up by the next
 * group; a tap on it opens or closes that group.
 */
public class PhotoListView extends ExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * The list's adapter tells the pinned header's state at a position (0 hidden, 1 pinned at the
	 * top, 2 the group's last row, which pushes it up) and fills it; it keeps each group's state.
	 */
	public interface GroupedListAdapter {
		int getHeaderState(int groupPosition, int childPosition);

		void updateHeader(View header, int groupPosition, int childPosition);

		void setGroupState(int groupPosition, int state);

		int getGroupState(int groupPosition);
	}

	/**
	 * Not a child of the list, so it is measured, placed and drawn by this class.
	 */
	private View header;
	/**
	 * Set by pinHeader; both drawing and header taps depend on it.
	 */
	private boolean headerShown;
	private GroupedListAdapter grouped;

	public PhotoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list listens to its own scrolling, so it can move the header.
		setOnScrollListener(this);
	}

	public void setHeaderView(View header) {
		this.header = header;
		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Only an adapter of the GroupedListAdapter type can drive the header; any other leaves it
		// unused.
		grouped = adapter instanceof GroupedListAdapter ? (GroupedListAdapter) adapter : null;
		// Every group starts open.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandGroup(i);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (header != null) {
			// The header is measured with the list's own specs, because the list does not measure
			// it as a child.
			measureChild(header, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (header != null) {
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			// Relays the header for the current top row after each layout.
			pinHeader(getFirstVisiblePosition());
		}
	}

	/** Fills and places the header for the row at the top of the list. */
	private void pinHeader(int position) {
		if (header == null || grouped == null) {
			return;
		}
		// Turns the flat row index into the group and child it belongs to.
		long packed = getExpandableListPosition(position);
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		int state = grouped.getHeaderState(group, child);
		headerShown = state != 0;
		if (!headerShown) {
			return;
		}
		grouped.updateHeader(header, group, child);
		int height = header.getMeasuredHeight();
		int y = 0;
		View first = getChildAt(0);
		// Near the end of a group, the header moves up with that group's rows: for a 40-pixel
		// header and a first row ending at 25, y is -15, so the header spans -15 to 25.
		if (state == 2 && first != null && first.getBottom() < height) {
			y = first.getBottom() - height;
		}
		header.layout(0, y, header.getMeasuredWidth(), y + height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerShown) {
			// Drawn after the rows, so it is drawn on top of them.
			drawChild(canvas, header, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift of a touch inside the header counts as a tap; other events go to the list.
		if (headerShown && event.getAction() == MotionEvent.ACTION_UP
				&& event.getY() <= header.getBottom()) {
			int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
			if (isGroupExpanded(group)) {
				collapseGroup(group);
			} else {
				expandGroup(group);
			}
			// Records 1 for an open group and 0 for a closed one.
			grouped.setGroupState(group, isGroupExpanded(group) ? 1 : 0);
			// Scrolls to the toggled group.
			setSelectedGroup(group);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		pinHeader(firstVisibleItem);
		// Redraws the list, so the moved header appears.
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}

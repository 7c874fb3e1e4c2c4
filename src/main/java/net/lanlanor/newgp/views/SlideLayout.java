/*
 * A row that slides left to show a menu. onMeasure and onLayout keep the content at the row's full
 * width and place the menu just past the right edge, off view. Dragging changes only the
 * horizontal scroll, clamped between 0 (closed) and the menu width (open). onInterceptTouchEvent
 * takes over a gesture that turns horizontal before the children see it. onTouchEvent follows the
 * finger and, when the finger lifts, snaps the row open or closed, telling the listener.
 */
package net.lanlanor.newgp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that slides left to reveal a menu. Child 0 is the content and fills the row; child 1
 * is the menu, placed right of the content. Swiping left past half the menu's width opens the row,
 * anything less closes it again.
 */
public class SlideLayout extends ViewGroup {

	public interface SlideListener {
		void onOpen(SlideLayout layout);

		void onDragStart(SlideLayout layout);

		void onClose(SlideLayout layout);
	}

	private SlideListener listener;
	private final int touchSlop;
	/**
	 * downX and downY are where the touch began, for the slop checks. lastX is the previous move
	 * position, for the scroll step.
	 */
	private float downX, downY, lastX;
	private boolean dragging = false;

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnStateChangeListener(SlideListener l) {
		listener = l;
	}

	private int menuWidth() {
		// The menu is child 1, and its width is the furthest the row can scroll. With no second
		// child the row cannot open.
		return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
	}

	private void open() {
		// Opening means scrolling the row by the menu's full width, so the menu sits where the
		// right part of the content was.
		scrollTo(menuWidth(), 0);
		if (listener != null) {
			listener.onOpen(this);
		}
	}

	/** Slides the row back; the listener hears onClose only if it was open. */
	public void close() {
		// Checked before scrolling, because a row that is already closed must not trigger onClose
		// again.
		boolean wasOpen = getScrollX() != 0;
		scrollTo(0, 0);
		if (wasOpen && listener != null) {
			listener.onClose(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getChildAt(0);
		measureChild(content, widthMeasureSpec, heightMeasureSpec);
		// The row takes the width it is offered. Only when the width is unspecified does it use
		// the content's own width.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
		int height = content.getMeasuredHeight();
		// The content is measured a second time at exactly the row's width and its own height, so
		// it always fills the row.
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		if (getChildCount() > 1) {
			// The menu may be as wide as it needs and has exactly the row's height, which is taken
			// from the content.
			getChildAt(1).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		getChildAt(0).layout(0, 0, width, height);
		if (getChildCount() > 1) {
			// Laid out from x = width onward, outside the visible area, so that only scrolling
			// reveals it.
			getChildAt(1).layout(width, 0, width + menuWidth(), height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch resets drag state, so a gesture that began on a child starts from
			// scratch.
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// The move has to pass the touch slop and be more horizontal than vertical. A vertical
			// swipe is left to the parent list, and once the move qualifies, the row takes the
			// rest of the gesture.
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				startDrag();
				return true;
			}
			break;
		}
		return false;
	}

	private void startDrag() {
		dragging = true;
		// Stops the parent list from taking the gesture back for the rest of this drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (listener != null) {
			listener.onDragStart(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// When a touch lands on the row itself and not a child, the drag starts here. This
			// path checks only horizontal travel.
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				startDrag();
			}
			if (dragging) {
				// Moving the finger left makes lastX - x positive, which raises the scroll and
				// opens the row further.
				int x = getScrollX() + (int) (lastX - ev.getX());
				// Clamped to the range 0 through menu width, so the row can never scroll right of
				// closed or past fully open.
				scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
			}
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// Snaps by the halfway point of the menu. With a 200 px menu, a scroll of 120
				// opens the row and a scroll of 100 closes it.
				if (getScrollX() > menuWidth() / 2) {
					open();
				} else {
					close();
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

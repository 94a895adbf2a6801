/*
 * Redirects touches anywhere in this frame to its first child by moving each event's coordinates
 * into that child's bounds before normal dispatch. The child is chosen on ACTION_DOWN and kept in
 * a field for the UP, MOVE and CANCEL events that follow.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FullHitFrameLayout extends FrameLayout {
	private View target;
	public FullHitFrameLayout(Context context) {
		super(context);
	}
	public FullHitFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FullHitFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The target is chosen again on every down event, so a child added or swapped later is
			// picked up by the next gesture.
			target = getChildCount() > 0 ? getChildAt(0) : null;
			if (target != null) {
				// A copy is moved rather than the original event, so the caller's event keeps its
				// real coordinates; the copy is recycled after dispatch.
				MotionEvent copy = MotionEvent.obtain(ev);
				float x = ev.getX();
				float y = ev.getY();
				// Example: with a child spanning x 20 to 300, x = 5 becomes 20 and x = 310 becomes
				// 295, an inset of 5 that keeps the point inside the child's right edge.
				if (x < target.getLeft()) {
					x = target.getLeft();
				} else if (x >= target.getRight()) {
					x = target.getRight() - 5;
				}
				if(y < target.getTop()) {
					y = target.getTop();
				} else if (y >= target.getBottom()) {
					y = target.getBottom() - 5;
				}
				copy.setLocation(x, y);
				boolean handled = super.dispatchTouchEvent(copy);
				copy.recycle();
				return handled;
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_CANCEL:
			// Later events are moved only while the raw point stays inside this frame; otherwise
			// the unmodified event falls through to normal dispatch below.
			if (target != null && ev.getX()>=0 && ev.getX()<=this.getWidth() && ev.getY()>=0 && ev.getY()<=this.getHeight()) {
				MotionEvent copy = MotionEvent.obtain(ev);
				float x = ev.getX();
				float y = ev.getY();
				if (x < target.getLeft()) {
					x = target.getLeft();
				} else if (x >= target.getRight()) {
					x = target.getRight() - 5;
				}
				if(y < target.getTop()) {
					y = target.getTop();
				} else if (y >= target.getBottom()) {
					y = target.getBottom() - 5;
				}
				copy.setLocation(x, y);
				boolean handled = super.dispatchTouchEvent(copy);
				copy.recycle();
				return handled;
			}
			break;
		}
		// Reached when there is no child, or for other actions and out-of-frame points.
		return super.dispatchTouchEvent(ev);
	}
}

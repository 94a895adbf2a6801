package com.dianping.t.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows one item at a time through a FlipperAdapter: a fling to the left moves to the adapter's
 * next item, to the right to its previous one (none: it stays), a tap goes to onTap. The item's
 * view is asked for again, with the shown view to reuse, on every move and on update().
 */
public class Flipper<T> extends FrameLayout {

    private FlipperAdapter<T> adapter;
    private T current;
    private View currentView;
    private final GestureDetector detector;

    public Flipper(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (adapter != null)
                    adapter.onTap(current);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (adapter == null || Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                move(velocityX < 0);
                return true;
            }
        });
    }

    /** The space kept on each side of the shown item, in pixels. */
    public void setItemSpaceSpanAdjust(int space) {
        setPadding(space, 0, space, 0);
    }

    public void setAdapter(FlipperAdapter<T> adapter) {
        this.adapter = adapter;
        update();
    }

    public void setCurrentItem(T item) {
        current = item;
        update();
    }

    /** Shows the current item's view anew. */
    public void update() {
        if (adapter == null)
            return;
        View view = adapter.getView(current, currentView);
        if (view == currentView)
            return;
        if (currentView != null) {
            removeView(currentView);
            adapter.recycleView(currentView);
        }
        currentView = view;
        if (view != null)
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void move(boolean next) {
        T to = next ? adapter.getNextItem(current) : adapter.getPreviousItem(current);
        if (to == null)
            return;
        T from = current;
        adapter.onMoving(from, to);
        current = to;
        update();
        adapter.onMoved(from, to);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }
}

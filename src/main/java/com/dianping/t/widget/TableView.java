/*
 * Builds a non-scrolling vertical list in which fill rebuilds the rows and dispatchDraw paints the
 * dividers. fill runs when an adapter is set and whenever that adapter reports a change or
 * invalidation. It recreates every row, wiring a click listener on each enabled row that lacks
 * one. dispatchDraw then paints dividers over the children once they have drawn. Because getView
 * always receives a null view, each data change builds all rows anew.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A vertical table of rows, all laid out (no scrolling, no recycling): the rows of its adapter,
 * or the views added to it. A tap on an enabled row goes to the item click listener, unless the
 * adapter gave the row a click listener of its own. A divider is drawn between rows and the
 * group-end divider above the first and below the last.
 */
public class TableView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(TableView parent, View view, int position, long id);
    }

    private ListAdapter adapter;
    private OnItemClickListener listener;
    private Drawable divider, groupEndDivider;

    /**
     * Both a change and an invalidation rebuild the whole table; the observer is registered only
     * with the current adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter stops its later changes from rebuilding this table
        // after a replacement.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        // Runs for a null adapter too, which just clears the rows.
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
        invalidate();
    }

    public void setDividerOfGroupEnd(Drawable divider) {
        groupEndDivider = divider;
        invalidate();
    }

    public void setDividerOfGroupEnd(int resId) {
        setDividerOfGroupEnd(getResources().getDrawable(resId));
    }

    private void fill() {
        // Also removes any views added to the table directly, so adapter rows and added views do
        // not mix after a fill.
        removeAllViews();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, this);
            // Row and position are captured as finals for the click listener below.
            final int position = i;
            // A row whose adapter set its own click listener keeps it, and disabled rows get none,
            // so neither reaches the item click listener.
            if (adapter.isEnabled(i) && !row.hasOnClickListeners()) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so one set after fill still takes
                        // effect; the item id is also looked up then.
                        if (listener != null)
                            listener.onItemClick(TableView.this, row, position, adapter.getItemId(position));
                    }
                });
            }
            addView(row);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int n = getChildCount();
        // Lines go at the top of every child but the first, so 3 rows get 2 lines. Drawing after
        // super puts them over the children.
        for (int i = 1; divider != null && i < n; i++)
            drawLine(canvas, divider, getChildAt(i).getTop());
        if (groupEndDivider != null && n > 0) {
            drawLine(canvas, groupEndDivider, 0);
            // The bottom line is raised by its own height so it lies inside the view.
            drawLine(canvas, groupEndDivider, getHeight() - Math.max(1, groupEndDivider.getIntrinsicHeight()));
        }
    }

    private void drawLine(Canvas canvas, Drawable d, int top) {
        // At least 1 px tall, since drawables such as ColorDrawable report an intrinsic height of
        // -1.
        d.setBounds(0, top, getWidth(), top + Math.max(1, d.getIntrinsicHeight()));
        d.draw(canvas);
    }
}

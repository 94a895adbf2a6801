/*
 * Builds a grid from nested LinearLayouts, discarding and recreating every child in refresh().
 * setAdapter moves the data observer to the new adapter and refreshes, and the observer refreshes
 * again on any change. refresh walks the positions in order and opens a new row whenever the
 * position is a multiple of the column count. setDisplayDivider and setDividerLeftPadding take
 * effect only at the next refresh.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.t.adapter.GridLinearyLayoutAdapter;

/**
 * A non-scrolling grid of LinearLayout rows: getColumnCount() items per row, each sized by its
 * weight (or the adapter's fixed column width, in dp), with the adapter's spacings (dp) between
 * columns and rows, and optionally a divider line between rows, indented by the left padding.
 * Rebuilt on refresh() and whenever the adapter's data changes.
 */
public class GridLinearLayout extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(GridLinearLayout parent, View view, int position);
    }

    private GridLinearyLayoutAdapter adapter;
    private OnItemClickListener onItemClickListener;
    /**
     * Read only inside refresh(). dividerLeftPadding is used as a margin in pixels, as given.
     */
    private boolean displayDivider;
    private int dividerLeftPadding;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public GridLinearLayout(Context context) {
        this(context, null);
    }

    public GridLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(GridLinearyLayoutAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        refresh();
    }

    public GridLinearyLayoutAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setDisplayDivider(boolean display) {
        displayDivider = display;
    }

    public void setDividerLeftPadding(int padding) {
        dividerLeftPadding = padding;
    }

    public void refresh() {
        // Each row is emptied before the rows are removed, so the item views are detached from
        // them.
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof LinearLayout)
                ((LinearLayout) getChildAt(i)).removeAllViews();
        removeAllViews();
        if (adapter == null)
            return;
        float density = getResources().getDisplayMetrics().density;
        int columns = Math.max(1, adapter.getColumnCount()), count = adapter.getCount();
        // Spacings and the column width arrive in dp and are scaled by the density, e.g. 8 dp at
        // density 2.0 gives 16 px; the cast drops any fraction.
        int hSpace = (int) (adapter.getHorizontalSpacing() * density), vSpace = (int) (adapter.getVerticalSpacing() * density);
        // A positive width fixes every column to that many pixels; 0 lets the items share a row by
        // getWeight.
        int width = (int) (adapter.getColumnWidth() * density);
        LinearLayout row = null;
        for (int position = 0; position < count; position++) {
            if (position % columns == 0) {
                // A divider goes only between rows: the check for an earlier row keeps it from
                // appearing above the first row.
                if (row != null && displayDivider) {
                    View line = new View(getContext());
                    line.setBackgroundColor(0xFFDDDDDD);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
                    lp.leftMargin = dividerLeftPadding;
                    addView(line, lp);
                }
                row = new LinearLayout(getContext());
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Vertical spacing goes above every row except the first.
                lp.topMargin = position == 0 ? 0 : vSpace;
                addView(row, lp);
            }
            // No convertView is offered, so each refresh builds a fresh view for every item.
            View item = adapter.getView(position, null, row);
            if (item == null)
                item = new View(getContext());
            // Each listener captures its own position.
            final int pos = position;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(GridLinearLayout.this, v, pos);
                }
            });
            LayoutParams lp = width > 0 ? new LayoutParams(width, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(0, LayoutParams.WRAP_CONTENT, adapter.getWeight(position));
            // Horizontal spacing sits to the left of every item except the first in its row.
            lp.leftMargin = position % columns == 0 ? 0 : hSpace;
            row.addView(item, lp);
        }
        // Empty cells fill out the last row, so its items keep their column widths.
        for (int position = count; width == 0 && position % columns != 0; position++) {
            // E.g. 7 items in 3 columns: positions 7 and 8 get empty weight-1 views. Nothing is
            // added when the width is fixed or the count is a multiple of the columns, and for
            // count 0 the loop never starts, so the null row is never touched.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = hSpace;
            row.addView(new View(getContext()), lp);
        }
    }
}

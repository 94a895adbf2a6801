/*
 * Lays out an adapter's cells as LinearLayout rows inside a vertical LinearLayout, rebuilding
 * every child in layoutCells. setAdapter moves the data observer to the new adapter and clears the
 * cell cache. After that the observer and each divider setter call layoutCells, which tears down
 * the old rows and asks the adapter again for every position, offering the cached view for that
 * position as convertView. The cells list is the state carried between rebuilds.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.t.adapter.CustomGridViewAdapter;

import java.util.ArrayList;

/**
 * A non-scrolling grid for use inside scroll views: the adapter's cells in rows of
 * getColumnCount(), equal widths, with vertical dividers between cells, horizontal dividers between
 * rows and an end divider under the last row (a null divider is left out). Cells missing from the
 * last row stay empty; with needHideDivider their dividers are hidden too. Rebuilt whenever the
 * adapter's data changes; old cells are handed back as convertView.
 */
public class CustomGridView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(CustomGridView parent, View view, int position, long id);
    }

    private CustomGridViewAdapter adapter;
    private OnItemClickListener onItemClickListener;
    private Drawable verticalDivider = new ColorDrawable(0xFFDDDDDD);
    private Drawable horizontalDivider = new ColorDrawable(0xFFDDDDDD);
    private Drawable endHorizontalDivider = new ColorDrawable(0xFFDDDDDD);
    private boolean needHideDivider = true;
    /**
     * The last view built for each position, indexed by position. It is offered back to the
     * adapter on the next rebuild and cleared when the adapter changes.
     */
    private final ArrayList<View> cells = new ArrayList<View>();

    /**
     * Both a data change and an invalidation rebuild the whole grid.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutCells();
        }

        @Override
        public void onInvalidated() {
            layoutCells();
        }
    };

    public CustomGridView(Context context) {
        this(context, null);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(CustomGridViewAdapter adapter) {
        // Unregistering from the old adapter keeps its later changes from rebuilding this grid.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        // The cached views came from the old adapter, so they are not offered to the new one.
        cells.clear();
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        layoutCells();
    }

    public CustomGridViewAdapter getAdapter() {
        return adapter;
    }

    public Object getItemAtPosition(int position) {
        return adapter == null ? null : adapter.getItem(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setVerticalDivider(Drawable d) {
        verticalDivider = d;
        layoutCells();
    }

    public void setHorizontalDivider(Drawable d) {
        horizontalDivider = d;
        layoutCells();
    }

    public void setEndHorizontalDivider(Drawable d) {
        endHorizontalDivider = d;
        layoutCells();
    }

    public void setNeedHideDivider(boolean hide) {
        needHideDivider = hide;
        layoutCells();
    }

    private View divider(Drawable d, boolean vertical) {
        View v = new View(getContext());
        v.setBackgroundDrawable(d);
        // Thickness comes from the drawable's intrinsic size. A plain ColorDrawable reports -1, so
        // the floor of 1 gives a one-pixel line.
        int size = Math.max(1, vertical ? d.getIntrinsicWidth() : d.getIntrinsicHeight());
        v.setLayoutParams(vertical ? new LayoutParams(size, LayoutParams.MATCH_PARENT) : new LayoutParams(LayoutParams.MATCH_PARENT, size));
        return v;
    }

    private void layoutCells() {
        // Each row is emptied before the rows are removed, so cached cells lose their old parent
        // and can be added to a new row.
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof LinearLayout)
                ((LinearLayout) getChildAt(i)).removeAllViews();
        removeAllViews();
        if (adapter == null)
            return;
        // The column count is at least 1, so the row math never divides by zero.
        int count = adapter.getCount(), columns = Math.max(1, adapter.getColumnCount());
        // Rows round up: 7 items in 3 columns gives (7 + 2) / 3 = 3 rows, the last holding one
        // item and two empty slots.
        int rows = (count + columns - 1) / columns;
        for (int r = 0; r < rows; r++) {
            if (r > 0 && horizontalDivider != null)
                addView(divider(horizontalDivider, false));
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < columns; c++) {
                final int position = r * columns + c;
                if (c > 0 && verticalDivider != null) {
                    View d = divider(verticalDivider, true);
                    // In the 7-in-3 example, positions 7 and 8 lie past the count. Their dividers
                    // keep their place but turn invisible, so the columns still line up.
                    if (position >= count && needHideDivider)
                        d.setVisibility(INVISIBLE);
                    row.addView(d);
                }
                View cell = null;
                if (position < count) {
                    // The adapter gets the cached view for this position as convertView, and
                    // whatever it returns replaces the cache entry.
                    cell = adapter.getView(position, position < cells.size() ? cells.get(position) : null, row);
                    if (position < cells.size())
                        cells.set(position, cell);
                    else
                        cells.add(cell);
                    if (cell != null)
                        cell.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onItemClickListener != null)
                                    onItemClickListener.onItemClick(CustomGridView.this, v, position, adapter.getItemId(position));
                            }
                        });
                }
                // Positions past the count, or a null view from the adapter, get an empty filler,
                // so every row keeps one equal-weight slot per column.
                if (cell == null) {
                    cell = new View(getContext());
                }
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // The end divider is added only when there is at least one row.
        if (rows > 0 && endHorizontalDivider != null)
            addView(divider(endHorizontalDivider, false));
    }
}

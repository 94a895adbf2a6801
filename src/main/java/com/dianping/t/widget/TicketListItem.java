/*
 * Ticket row that shows a title and lets the user pick a quantity with plus and minus buttons.
 * setTicketData reads the limits, starts the selection at the upper limit and wires both buttons.
 * Each click changes the count, clamps it in updateView and reports the clamped value to the
 * listener. expand swaps between a detail layer and a down-arrow icon, and child views come from
 * onFinishInflate, so the layout must be inflated before data is set.
 */
package com.dianping.t.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

@SuppressLint("NewApi")
public class TicketListItem extends LinearLayout {

    private DPObject dpReceipt;

    private LinearLayout layer;
    private ImageView imageView;
    private TextView titleView;
    private Button addBtn;
    private Button subtractionBtn;
    private TextView editSum;

    public interface OnNumberChangeListener {

        public void onNumberChanged(TicketListItem item, int number);

    }

    private OnNumberChangeListener onNumberChangeListener;

    private int count;

    private int maxCount;
    private int minCount;
    /**
     * Upper limit for the selection, the smaller of Count and MaxCount.
     */
    private int canSelectCount;
    /**
     * Current quantity, held between minCount and canSelectCount by updateView.
     */
    private int selectedCount;

    public TicketListItem(Context context) {
        this(context, null);

    }

    public TicketListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(android.R.id.title);
        addBtn = (Button) findViewById(R.id.btn_add);
        subtractionBtn = (Button) findViewById(R.id.btn_subtraction);
        editSum = (TextView) findViewById(R.id.edit_num);
        layer = (LinearLayout) findViewById(R.id.layer1);
        imageView = (ImageView) findViewById(R.id.arrow_down);
    }

    /**
     * true shows the layer and hides the arrow; false does the reverse.
     */
    public void expand(boolean value) {
        layer.setVisibility(value ? View.VISIBLE : View.GONE);
        imageView.setVisibility(!value ? View.VISIBLE : View.GONE);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        this.onNumberChangeListener = listener;
    }

    public void setTicketData(DPObject product) {
        this.dpReceipt = product;
        titleView.setText(dpReceipt.getString("Title"));

        minCount = dpReceipt.getInt("MinCount");
        maxCount = dpReceipt.getInt("MaxCount");
        count = dpReceipt.getInt("Count");
        // Count 5 and MaxCount 3 give 3, and the selection starts at that top value.
        canSelectCount = Math.min(count, maxCount);
        selectedCount = canSelectCount;
        updateView();
        // Each call replaces the button listeners, so calling setTicketData again does not stack
        // them.
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incremented and then clamped, so the listener always receives the clamped value.
                selectedCount++;
                updateView();
                if (onNumberChangeListener != null) {
                    onNumberChangeListener.onNumberChanged(TicketListItem.this, selectedCount);
                }
            }
        });

        subtractionBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedCount--;
                updateView();
                if (onNumberChangeListener != null) {
                    onNumberChangeListener.onNumberChanged(TicketListItem.this, selectedCount);
                }
            }
        });

    }

    /**
     * The lower bound is applied last, so it wins if minCount exceeds canSelectCount: min 4 and
     * limit 3 give 4, with both buttons disabled.
     */
    private void updateView() {
        if (selectedCount >= canSelectCount) {
            selectedCount = canSelectCount;
        }
        if (selectedCount <= minCount) {
            selectedCount = minCount;
        }

        addBtn.setEnabled(selectedCount < canSelectCount);

        subtractionBtn.setEnabled(selectedCount > minCount);

        editSum.setText(selectedCount + "");
    }

    /**
     * Any value is accepted and then clamped; the listener is not called here.
     */
    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        updateView();
    }
}

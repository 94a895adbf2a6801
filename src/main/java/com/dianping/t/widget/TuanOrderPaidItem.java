/*
 * Binds one paid order's DPObject to views looked up once in onFinishInflate. Each showItem call
 * first lets the base class record the row's position and edit mode. It then sets visibility for
 * the check box, overlay, action button and photo, and fills in the texts. The action button's one
 * click handler reports whatever position the row holds at click time.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

/**
 * A paid order row: photo, title, count, total and status; its action button shows while a
 * listener is set (a reservation), and in edit mode a check box, with an overlay on orders that
 * cannot be deleted.
 */
public class TuanOrderPaidItem extends TuanOrderItem {
    View imageFrame;
    NetworkThumbView imageView;
    TextView titleView;
    TextView numberView;
    TextView priceView;
    TextView statusView;
    Button actionButton;
    CheckBox checkBox;
    View forgoundView;

    public TuanOrderPaidItem(Context context) {
        this(context, null);
    }

    public TuanOrderPaidItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        imageFrame = findViewById(R.id.icon_frame);
        imageView = (NetworkThumbView) findViewById(android.R.id.icon);
        titleView = (TextView) findViewById(android.R.id.title);
        numberView = (TextView) findViewById(R.id.number);
        priceView = (TextView) findViewById(R.id.price);
        statusView = (TextView) findViewById(R.id.status);
        actionButton = (Button) findViewById(R.id.action);
        checkBox = (CheckBox) findViewById(R.id.check);
        forgoundView = findViewById(R.id.forgound);
        // mListener and position are read when clicked, so a reused row reports the order it shows
        // now.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButtonClick(position);
                }
            }
        });
        super.onFinishInflate();
    }

    @Override
    public void showItem(DPObject order, int position, boolean isEditMode, int state) {
        // Called first so position is current before any click on this row.
        super.showItem(order, position, isEditMode, state);
        checkBox.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // Any state of 1 or more checks the box; 0 or negative clears it.
        checkBox.setChecked(state > 0);
        // The overlay shows only in edit mode on an order whose CanDelete is false; in edit mode
        // with CanDelete true it stays hidden.
        forgoundView.setVisibility(isEditMode && !order.getBoolean("CanDelete") ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(mListener != null ? View.VISIBLE : View.GONE);
        // Disabled in edit mode, so taps while selecting rows do not trigger the action.
        actionButton.setEnabled(!isEditMode);

        // When this is false the photo frame is hidden and setImage is not called, so no thumbnail
        // is requested.
        if (Utils.shouldImageInMobileNewwork(getContext())) {
            imageFrame.setVisibility(View.VISIBLE);
            imageView.setImage(order.getString("Photo"));
        } else {
            imageFrame.setVisibility(View.GONE);
        }
        titleView.setText(order.getString("Title"));
        // Count is shown after a fixed label, e.g. 2 gives "数量 2"; TotalPrice is shown as the
        // server's string after "￥".
        numberView.setText("数量 " + order.getInt("Count"));
        priceView.setText("￥" + order.getString("TotalPrice"));
        statusView.setText(order.getString("StatusMemo"));
    }
}

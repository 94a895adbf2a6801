/*
 * Binds one refund order record to a list row. onFinishInflate caches the child views once from
 * the inflated layout, and showItem needs those cached views. showItem first lets
 * TuanOrderItem.showItem run, then fills the views from the order's fields. In edit mode a check
 * box shows the row's selection, and an overlay marks orders whose CanDelete flag is false. Each
 * refund hint becomes its own small text line.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class TuanOrderRefundItem extends TuanOrderItem {
    View imageFrame;
    NetworkThumbView imageView;
    TextView titleView;
    TextView numberView;
    TextView priceView;
    LinearLayout statusView;
    CheckBox checkBox;
    /**
     * Overlay shown over the row only in edit mode, and only for an order that cannot be deleted.
     */
    View forgoundview;

    
    public TuanOrderRefundItem(Context context) {
        this(context, null);
    }

    
    public TuanOrderRefundItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        imageFrame = findViewById(R.id.icon_frame);
        imageView = (NetworkThumbView) findViewById(android.R.id.icon);
        titleView = (TextView) findViewById(android.R.id.title);
        numberView = (TextView) findViewById(R.id.number);
        priceView = (TextView) findViewById(R.id.price);
        statusView = (LinearLayout) findViewById(R.id.status);
        checkBox = (CheckBox) findViewById(R.id.check);
        
        forgoundview = findViewById(R.id.forgound);  
        super.onFinishInflate();
    }

    @Override
    public void showItem(DPObject order, int position, boolean isEditMode, int state) {
        super.showItem(order, position, isEditMode, state);
        // Reset first so a reused row never keeps the overlay from an earlier undeletable order. A
        // state of 1 or more checks the box, and 0 or less clears it.
        forgoundview.setVisibility(View.GONE);
        if (isEditMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(state > 0);
            if( !order.getBoolean("CanDelete") ){
                forgoundview.setVisibility(View.VISIBLE);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }

		imageFrame.setVisibility(View.VISIBLE);
        imageView.setImage(order.getString("Photo"));
        
        titleView.setText(order.getString("Title"));
        //数量单位
        if(order.getInt("DealType") == 2){
            // DealType 2 takes the unit 份 and any other value takes 张, so Count 3 with DealType 2
            // reads "3份".
            numberView.setText(order.getInt("Count")+"份");
        }else{
            numberView.setText(order.getInt("Count")+"张");
        }

        priceView.setText("总价:￥"+order.getString("TotalPrice"));
       
        String[] refundHints = order.getStringArray("RefundHints");
        // Hints are rebuilt on every bind; without clearing, a reused row would keep the previous
        // order's hint lines. A null or empty RefundHints array leaves the area empty.
        statusView.removeAllViews();
        if (refundHints != null && refundHints.length > 0) {
            for (String hint : refundHints) {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView.setTextSize(12);
                // A right padding of 5dp, converted to pixels, keeps neighbouring single-line
                // hints apart.
                textView.setPadding(0, 0, Utils.dip2px(getContext(), 5), 0);
                textView.setText(Utils.jsonParseText(hint));
                textView.setSingleLine(true);
                statusView.addView(textView);
            }
        }
    }

}

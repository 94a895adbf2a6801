/*
 * Binds one unpaid order record to a list row with a pay action. onFinishInflate caches the child
 * views and wires the pay button to report a row position to mListener. position and mListener are
 * both declared outside this class, so they must be set before a click. showItem fills the row,
 * choosing between the pay button and a status text from the order's Status and its RelativeDeal
 * object.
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

public class TuanOrderUnPaidItem extends TuanOrderItem {
    View imageFrame;
    NetworkThumbView imageView;
    TextView titleView;
    TextView numberView;
    TextView priceView;
    Button payButton;
    TextView descView;
    CheckBox checkBox;
    View forgoundView;
    
    public TuanOrderUnPaidItem(Context context) {
        this(context, null);
    }

    
    public TuanOrderUnPaidItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        imageFrame = findViewById(R.id.icon_frame);
        imageView = (NetworkThumbView) findViewById(android.R.id.icon);
        titleView = (TextView) findViewById(android.R.id.title);
        numberView = (TextView) findViewById(R.id.number);
        priceView = (TextView) findViewById(R.id.price);
        payButton = (Button) findViewById(R.id.pay);
        checkBox = (CheckBox) findViewById(R.id.check);
        forgoundView = findViewById(R.id.forgound);
        descView= (TextView) findViewById(R.id.desc);
        // position is read when the click happens, so a reused row reports the position of the
        // order it currently shows.
        payButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if( mListener != null ){
                    mListener.onButtonClick(position);
                }
            }   
        });

        super.onFinishInflate();
    }

    @Override
    public void showItem(DPObject order, int position, boolean isEditMode, int state) {
        super.showItem(order, position, isEditMode, state);
        forgoundView.setVisibility(View.GONE);
        // The branch reads the isEdit field, which this class does not declare. The overlay is
        // reset to GONE first so a reused row does not keep it.
        if (isEdit) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(state > 0);
            if( !order.getBoolean("CanDelete") ){
                forgoundView.setVisibility(View.VISIBLE);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }
        
        // Paying is disabled while editing, whatever the order's state.
        payButton.setEnabled(isEdit ? false : true);

        DPObject relativeDeal = order.getObject("RelativeDeal");
        // Checks run in order. Status 8 shows StatusMemo. Otherwise, a related deal with bit 4 set
        // shows 已结束, and failing that, bit 2 shows 已卖光, so a deal status of 6 shows 已结束. Only a
        // related deal with neither bit set shows the pay button. With no related deal, both views
        // are hidden.
        if (order.getInt("Status") == 8) {
            payButton.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            descView.setText(order.getString("StatusMemo"));
           
        }   else if( relativeDeal != null ){
            payButton.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            if( (relativeDeal.getInt("Status") & 4) != 0 ){
                descView.setText("已结束");
            } else if( (relativeDeal.getInt("Status") & 2) != 0  ) {
                descView.setText("已卖光");
            } else {
                payButton.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            }
        } else {
            payButton.setVisibility(View.GONE);
            descView.setVisibility(View.GONE);
        }

        // When Utils.shouldImageInMobileNewwork returns false, the frame is hidden and setImage is
        // never called.
        if (Utils.shouldImageInMobileNewwork(getContext())) {
            imageFrame.setVisibility(View.VISIBLE);
            imageView.setImage(order.getString("Photo"));
        } else {
            imageFrame.setVisibility(View.GONE);
        }
        
        titleView.setText(order.getString("Title"));
        numberView.setText("数量 " + order.getInt("Count"));
        priceView.setText("￥" + order.getString("TotalPrice"));
    }
}

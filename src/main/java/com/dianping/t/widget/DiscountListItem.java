/*
 * Binds one voucher DPObject into four text views that are looked up after inflation: price,
 * title, validity and status. onFinishInflate must run before showItem, because the view fields
 * are only set there.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A voucher (Discount) row: value, title and validity; type 1 (EXPIRE) also marks it expired.
 */
public class DiscountListItem extends LinearLayout {
    public static final int EXPIRE = 1;
    /**
     * One day-level format, shared by the begin and end dates of every item.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private TextView priceView;
    private TextView titleView;
    private TextView validView;
    private TextView statusView;

    public DiscountListItem(Context context) {
        this(context, null);
    }

    public DiscountListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        priceView = (TextView) findViewById(R.id.price);
        titleView = (TextView) findViewById(android.R.id.title);
        validView = (TextView) findViewById(R.id.valid_time);
        statusView = (TextView) findViewById(R.id.status);
    }

    public void showItem(DPObject discount, int type) {
        priceView.setText("￥" + discount.getString("Price"));
        titleView.setText(discount.getString("Title"));
        // BeginDate and Date are millisecond times; each is formatted to a day, and the two are
        // joined with " 至 ".
        validView.setText(DATE.format(new Date(discount.getTime("BeginDate"))) + " 至 "
                + DATE.format(new Date(discount.getTime("Date"))));
        // Any type other than EXPIRE hides the status label.
        statusView.setVisibility(type == EXPIRE ? View.VISIBLE : View.GONE);
    }
}

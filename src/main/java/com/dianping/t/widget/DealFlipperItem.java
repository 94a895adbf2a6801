/*
 * Renders one deal in a flipper item: a status badge, the big photo, the short and full titles,
 * the price, a smaller struck-out original price, and the buyer count. The constructor preloads
 * the five badge drawables with bounds of their intrinsic size and loads a font from assets.
 * onFinishInflate then looks up the child views by id, and setDeal fills them. setDeal can
 * therefore only be used on an item inflated from a layout that has those ids.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.text.DecimalFormat;

public class DealFlipperItem extends FrameLayout {
    private static final String TAG = DealFlipperItem.class.getSimpleName();
    /**
     * Puts the yuan sign first, keeps up to three fraction digits and adds a trailing space: 12.5
     * becomes "￥12.5 " and 30.0 becomes "￥30 ".
     */
    private static DecimalFormat PRICE_DF = new DecimalFormat("￥#.### ");

    private NetworkThumbView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView priceView;
    private TextView countView;
    private ImageView statusView;
    private TextView originalPriceView;

    private Drawable status_10;
    private Drawable status_04;
    private Drawable status_02;
    private Drawable status_01;
    private Drawable reservation;

    private Typeface aispecTypeFace;

    public DealFlipperItem(Context context) {
        this(context, null);
    }

    public DealFlipperItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        status_10 = getResources().getDrawable(R.drawable.ic_tuan_deal_status_10);
        status_10.setBounds(0, 0, status_10.getIntrinsicWidth(), status_10.getIntrinsicHeight());
        status_04 = getResources().getDrawable(R.drawable.ic_tuan_deal_status_04);
        status_04.setBounds(0, 0, status_04.getIntrinsicWidth(), status_04.getIntrinsicHeight());
        status_02 = getResources().getDrawable(R.drawable.ic_tuan_deal_status_02);
        status_02.setBounds(0, 0, status_02.getIntrinsicWidth(), status_02.getIntrinsicHeight());
        status_01 = getResources().getDrawable(R.drawable.ic_tuan_deal_status_01);
        status_01.setBounds(0, 0, status_01.getIntrinsicWidth(), status_01.getIntrinsicHeight());
        reservation = getResources().getDrawable(R.drawable.ic_tuan_deal_status_reservation);
        reservation.setBounds(0, 0, reservation.getIntrinsicWidth(), reservation.getIntrinsicHeight());
        // Skipped when isInEditMode reports a design-tool preview, so the font asset is read only
        // in the running app.
        if (!isInEditMode() && aispecTypeFace == null) {
            aispecTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/aispec.ttf");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (NetworkThumbView) findViewById(android.R.id.icon);
        titleView = (TextView) findViewById(android.R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        priceView = (TextView) findViewById(R.id.price);
        countView = (TextView) findViewById(R.id.count);
        statusView = (ImageView) findViewById(R.id.status);
        originalPriceView = (TextView) findViewById(R.id.original_price);
    }

    public void setDeal(DPObject dpDeal) {
        int status = dpDeal.getInt("Status");
        // The first set bit in the order 0x10, 4, 2, 1 picks the badge, so a status of 0x06 shows
        // status_04. Tag bit 1 chooses the reservation badge only when none of these bits is set.
        if ((status & 0x10) != 0) {
            statusView.setImageDrawable(status_10);
        } else if ((status & 4) != 0) {
            statusView.setImageDrawable(status_04);
        } else if ((status & 2) != 0) {
            statusView.setImageDrawable(status_02);
        } else if ((status & 1) != 0) {
            statusView.setImageDrawable(status_01);
        } else if ((dpDeal.getInt("Tag") & 1) != 0) {
            statusView.setImageDrawable(reservation);
        } else {
            // Cleared explicitly so that a badge from an earlier deal shown in this item does not
            // remain.
            statusView.setImageDrawable(null);
        }
        imageView.setImage(dpDeal.getString("BigPhoto"));
        titleView.setText(dpDeal.getString("ShortTitle"));
        descriptionView.setText(dpDeal.getString("Title"));
        priceView.setText(PRICE_DF.format(dpDeal.getDouble("Price")));
        SpannableString sp = new SpannableString(PRICE_DF.format(dpDeal.getDouble("OriginalPrice")));
        sp.setSpan(new StrikethroughSpan(), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size span is in pixels, taken from the text_size_hint dimension. Like the
        // strikethrough, it covers the whole formatted string.
        sp.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_size_hint)), 0, sp.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        originalPriceView.setText(sp);
        // A negative Count is shown as 0. The label reads as that many people bought.
        if (dpDeal.getInt("Count") >= 0) {
            countView.setText(dpDeal.getInt("Count") + "人购买");
        } else {
            countView.setText("0" + "人购买");
        }

    }

}

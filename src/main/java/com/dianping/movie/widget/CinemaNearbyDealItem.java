/*
 * Renders one nearby group-buy deal row: onFinishInflate caches the photo, title and two price
 * views, and setNearbyDealItem fills them from the deal object and strikes through the original
 * price.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

import java.text.DecimalFormat;

public class CinemaNearbyDealItem extends LinearLayout {
    
    private NetworkImageView dealPhoto;
    private TextView dealTitle;
    private TextView dealPrice;
    private TextView dealOriginalPrice;
    private DPObject dpDeal;
    private DPObject dpShop;
    
    /**
     * Prints at most three decimals and drops trailing zeros, so 29.90 gives "￥29.9" and 30.0
     * gives "￥30".
     */
    private final DecimalFormat PRICE_DF = new DecimalFormat("￥#.###");
    
    public CinemaNearbyDealItem(Context context){
        this(context, null);
    }
    
    public CinemaNearbyDealItem(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        dealPhoto = (NetworkImageView) findViewById(R.id.deal_photo);
        dealTitle = (TextView) findViewById(R.id.deal_title);
        dealPrice = (TextView) findViewById(R.id.deal_price);
        dealOriginalPrice = (TextView) findViewById(R.id.deal_original_price);
    }
    
    public void setNearbyDealItem(DPObject deal, DPObject shop){
        
        dpDeal = deal;
        dpShop = shop;
        
        // Deal fields are read directly, so setNearbyDealItem must run after inflation and with a
        // non-null deal.
        dealPhoto.setImage(dpDeal.getString("Photo"));
        dealTitle.setText(dpDeal.getString("ContentTitle"));
        dealPrice.setText(PRICE_DF.format(dpDeal.getDouble("Price")));
        SpannableString ss = new SpannableString(PRICE_DF.format(dpDeal.getDouble("OriginalPrice")));
        // The span covers the whole formatted string, including the currency sign.
        ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dealOriginalPrice.setText(ss);
    }

}

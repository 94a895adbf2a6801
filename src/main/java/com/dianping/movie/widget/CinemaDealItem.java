/*
 * Shows one deal row: a network photo, a title, the current price and the original price struck
 * through. Child views are found in onFinishInflate, so setDealItem works only on an instance
 * inflated from a layout with those ids; before that the fields are null.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

import java.text.DecimalFormat;

public class CinemaDealItem extends LinearLayout {
	private NetworkImageView dealPhoto;
	private TextView dealTitle;
	private TextView dealPrice;
	private TextView dealOriginalPrice;

	private DPObject dpDeal;
	/**
	 * Prefixes ￥ and keeps at most three decimals, dropping trailing zeros: 25.5 gives ￥25.5, 30.0
	 * gives ￥30.
	 */
	private final DecimalFormat PRICE_DF = new DecimalFormat("￥#.###");

	public CinemaDealItem(Context context) {
		this(context, null);
	}

	public CinemaDealItem(Context context, AttributeSet attrs) {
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

	public void setDealItem(DPObject dpDeal) {
		this.dpDeal = dpDeal;
		dealPhoto.setImage(this.dpDeal.getString("Photo"));
		dealTitle.setText(this.dpDeal.getString("ContentTitle"));
		dealPrice.setText(PRICE_DF.format(this.dpDeal.getDouble("Price")));

		SpannableString ss = new SpannableString(PRICE_DF.format(this.dpDeal.getDouble("OriginalPrice")));
		// The span covers the whole formatted text, from 0 to its length.
		ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		dealOriginalPrice.setText(ss);
	}
}

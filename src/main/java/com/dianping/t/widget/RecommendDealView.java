/*
 * Shows one recommended deal. onFinishInflate binds the title, description and review button views
 * from the layout, and setDeal fills them from a DPObject.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class RecommendDealView extends LinearLayout {

	private TextView mTitleView;
	private TextView mDesView;
	private TextView mReviewBtn;

	public RecommendDealView(Context context) {
		super(context);
	}

	public RecommendDealView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleView = (TextView) findViewById(R.id.title);
		mDesView = (TextView) findViewById(R.id.description);
		mReviewBtn = (TextView) findViewById(R.id.review_btn);
	}

	public void setDeal(DPObject deal) {

		// A null deal leaves the previous content on screen.
		if (deal != null) {
			mTitleView.setText(deal.getString("Title"));

			SpannableStringBuilder ssb = Utils.jsonParseText(deal.getString("SubTitle"));
			// The SubTitle is parsed by Utils.jsonParseText. When the result is empty, the
			// description is hidden and cleared so no stale text remains.
			if(!TextUtils.isEmpty(ssb)){
				mDesView.setVisibility(View.VISIBLE);
				mDesView.setText(ssb);
			}else{
				mDesView.setVisibility(View.GONE);
				mDesView.setText("");
			}
		}
	}

	/**
	 * Exposes the review button so the caller can attach its own click handling.
	 */
	public TextView getReviewBtn() {
		return mReviewBtn;
	}
}

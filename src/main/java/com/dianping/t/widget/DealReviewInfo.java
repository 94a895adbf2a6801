/*
 * A card that shows a deal's review summary from a DPObject, either as an aggregate rating block
 * or as one user's review. onFinishInflate has to look up the child views before setDealReviewInfo
 * runs; in edit mode it returns early and leaves them null. setDealReviewInfo reads the "RateInfo"
 * and "Review" children and makes exactly one of the two layers visible, with the rating block
 * taking precedence when both are present. Its boolean result tells the caller whether anything
 * was shown.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

public class DealReviewInfo extends LinearLayout {

	private DPObject dpDealReviewInfo;
	private DPObject dpDealReviewRateInfo;
	private DPObject dpReview;

	private View rateviewLayer;

	private TextView rateScore;
	private ShopPower ratePower;
	private TextView rateCount;
	private TextView rateDesc;
	private View rateMore;
	private View reviewLayer;
	private TextView userName;
	private UserPowers userPowers;
	private TextView reviewCount;
	private TextView reviewContent;

	public DealReviewInfo(Context context) {
		this(context, null);
	}

	public DealReviewInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) {
			return;
		}

		rateviewLayer = findViewById(R.id.rate_info_layer);
		rateScore = (TextView) findViewById(R.id.rate_score);
		ratePower = (ShopPower) findViewById(R.id.rate_power);
		rateCount = (TextView) findViewById(R.id.rate_count);
		rateDesc = (TextView) findViewById(R.id.rate_desc);
		rateMore = findViewById(R.id.more_rate);

		reviewLayer = findViewById(R.id.review_info_layer);
		userName = (TextView) findViewById(R.id.user_name);
		userPowers = (UserPowers) findViewById(R.id.user_power);
		reviewCount = (TextView) findViewById(R.id.review_count);
		reviewContent = (TextView) findViewById(R.id.review_content);
	}

	/**
	 * It returns false, with layer visibility left unchanged, for a null argument or when both
	 * children are missing. A RateInfo with a RateScore of "4.5" fills the rating layer and
	 * returns true, even when Review is also set. The view is made non-clickable whenever Review
	 * is missing, and this also happens when the rating layer is shown. reviewCount is hidden in
	 * both branches.
	 */
	public boolean setDealReviewInfo(DPObject reviewInfo) {
		if (reviewInfo != null) {
			dpDealReviewInfo = reviewInfo;
			dpDealReviewRateInfo = dpDealReviewInfo.getObject("RateInfo");
			dpReview = dpDealReviewInfo.getObject("Review");
			if (dpReview == null) {
				setClickable(false);
			}
			if (dpDealReviewRateInfo == null && dpReview == null) {
				return false;
			}
			if (dpDealReviewRateInfo != null) {
				reviewLayer.setVisibility(View.GONE);
				reviewCount.setVisibility(View.GONE);
				rateviewLayer.setVisibility(View.VISIBLE);

				dpDealReviewRateInfo = dpDealReviewInfo.getObject("RateInfo");
				rateScore.setText(dpDealReviewRateInfo.getString("RateScore"));
				ratePower.setPower(dpDealReviewRateInfo.getInt("RateStar"));
				rateCount.setText(dpDealReviewRateInfo.getString("ScoreCountDescription"));
				rateDesc.setText(dpDealReviewRateInfo.getString("GoodReviewPercent"));
				return true;
			} else if (dpReview != null) {
				reviewLayer.setVisibility(View.VISIBLE);
				reviewCount.setVisibility(View.GONE);
				rateviewLayer.setVisibility(View.GONE);

				dpReview = dpDealReviewInfo.getObject("Review");
				DPObject dpuser = dpReview.getObject("User");
				if (dpuser == null) {
					// INVISIBLE keeps the space of the name and power views in the layout, which
					// GONE would not.
					userName.setVisibility(View.INVISIBLE);
					userPowers.setVisibility(View.INVISIBLE);
				} else {
					userName.setVisibility(View.VISIBLE);
					userPowers.setVisibility(View.VISIBLE);
					userName.setText(dpuser.getString("NickName"));
					userPowers.setPower(dpuser.getInt("UserPower"));
				}
				reviewContent.setText(dpReview.getString("ReviewBody"));
				return true;
			}
		}
		return false;
	}
}

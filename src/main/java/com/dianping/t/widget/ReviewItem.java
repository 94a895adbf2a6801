/*
 * Shows a review summary block: a header with the review count, the reviewer's avatar, nickname
 * and user power, a star rating, an average price and up to three lines of review text.
 * onFinishInflate binds the child views, then setReview or setFirstReview fills them from a
 * DPObject. Each of these first hides the progress view and shows the content views. setReview
 * reads RecordCount, OwnerReview and List, while setFirstReview reads Count and Review; with a
 * count of zero, both hide the user info row and show placeholder text.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

import java.util.Date;

public class ReviewItem extends LinearLayout implements View.OnClickListener{

	private NetworkImageView thumb;
	private TextView titleView;
	private TextView headerView;

	private TextView avgView;
	private TextView reviewView;
	private ShopPower shopPower;
	private UserPowers userPowers;
	private View progressView;

	private View userInfoView;

	/**
	 * The maximum number of lines shown for the review body.
	 */
	private static final int LINECOUNT = 3;

	public ReviewItem (Context context) {
		super(context);
	}

	public ReviewItem (Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		thumb = (NetworkImageView) findViewById(android.R.id.icon);
		titleView = (TextView) findViewById(android.R.id.title);
		headerView = (TextView) findViewById(R.id.title);
		shopPower = (ShopPower) findViewById(R.id.shop_power);
		userPowers = (UserPowers) findViewById(R.id.user_power);
		reviewView = (TextView) findViewById(R.id.review_content);
		avgView = (TextView) findViewById(R.id.avg);
		progressView = findViewById(android.R.id.progress);
		userInfoView = findViewById(R.id.user_info_layout);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}

	public void setReview(DPObject dpReviewList) {

		// These visibility resets replace the loading state, so the view goes straight from its
		// progress indicator to the content.
		progressView.setVisibility(View.GONE);
		headerView.setVisibility(View.VISIBLE);
		userInfoView.setVisibility(View.VISIBLE);
		reviewView.setVisibility(View.VISIBLE);
		if(dpReviewList.getInt("RecordCount")>0) {
			String reviewHeader = "点评 (共" + (dpReviewList != null ? dpReviewList.getInt("RecordCount") : 0) + "条)\n";
			headerView.setText(reviewHeader);

			// The owner's review is chosen only when it exists and the first listed review is
			// older than it; otherwise the first entry of List is shown. List must have at least
			// one entry whenever RecordCount is above zero.
			DPObject ownerReview = dpReviewList.getObject("OwnerReview");
			Date ownerDate = ownerReview != null ? new Date(ownerReview.getTime("Time")) : null;
			DPObject firstReview = dpReviewList.getArray("List")[0];
			Date firstDate = new Date(firstReview.getTime("Time"));

			DPObject review = ownerReview != null && firstDate.before(ownerDate) ?
					ownerReview : firstReview;

			DPObject dpUserProfile = review.getObject("User");
			// The avatar, nickname and user power are updated only when the review carries a User
			// object; otherwise the earlier values remain.
			if (dpUserProfile != null) {
				thumb.setImage(dpUserProfile.getString("Avaatar"));

				titleView.setText(dpUserProfile.getString("NickName"));
				titleView.setVisibility(View.VISIBLE);

				userPowers.setPower(dpUserProfile.getInt("UserPower"));
			}
			shopPower.setPower(review.getInt("Star"));
			// The average price text is set only for a positive price, so a zero price leaves
			// whatever text the view already had.
			if (review.getInt("AvgPrice") > 0) {
				avgView.setText("人均：" + review.getInt("AvgPrice"));
			}
			reviewView.setMaxLines(LINECOUNT);
			reviewView.setText(review.getString("ReviewBody"));
			if (reviewView.getLineCount() > 0) {
				reviewView.setText(review.getString("ReviewBody")+ "...");
			}
		}else{
			// With no reviews, the user row is removed and the body shows placeholder text.
			userInfoView.setVisibility(View.GONE);
			headerView.setText("点评");
			reviewView.setText("暂无点评");
		}
	}

	public void setFirstReview(DPObject firstReview) {


		progressView.setVisibility(View.GONE);
		headerView.setVisibility(View.VISIBLE);
		userInfoView.setVisibility(View.VISIBLE);
		reviewView.setVisibility(View.VISIBLE);

		// Fills the views the same way as setReview, but the single review comes straight from the
		// Review field with no date comparison.
		if(firstReview.getInt("Count")>0) {
			String reviewHeader = "点评 (共" + firstReview.getInt("Count") + "条)";
			headerView.setText(reviewHeader);

			DPObject review = firstReview.getObject("Review");
			DPObject dpUserProfile = review.getObject("User");

			if (dpUserProfile != null) {
				thumb.setImage(dpUserProfile.getString("Avaatar"));

				titleView.setText(dpUserProfile.getString("NickName"));
				titleView.setVisibility(View.VISIBLE);

				userPowers.setPower(dpUserProfile.getInt("UserPower"));
			}
			shopPower.setPower(review.getInt("Star"));
			if (review.getInt("AvgPrice") > 0) {
				avgView.setText("人均：" + review.getInt("AvgPrice"));
			}
			reviewView.setMaxLines(LINECOUNT);
			reviewView.setText(review.getString("ReviewBody"));
			if (reviewView.getLineCount() > 0) {
				reviewView.setText(review.getString("ReviewBody") + "...");
			}
		}else{
			userInfoView.setVisibility(View.GONE);
			headerView.setText("点评");
			reviewView.setText("暂无点评");
		}

		requestLayout();
	}
}

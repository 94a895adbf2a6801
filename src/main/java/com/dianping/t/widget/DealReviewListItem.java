/*
 * A list row that shows one review's author and body, either collapsed to MAX_LINES lines or
 * expanded without a limit. setReview fills the views and chooses the arrow icon from the expand
 * flag. onLayout later decides whether the arrow is visible at all by checking the laid-out line
 * count. The row keeps no expanded state of its own; the caller passes it on every setReview call.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.Log;

public class DealReviewListItem extends FrameLayout {

	public static final int MAX_LINES = 6;

	private DPObject dpReview;

	private TextView userName;
	private UserPowers userPowers;
	private TextView reviewContent;
	private ImageView more;

	public DealReviewListItem(Context context) {
		this(context, null);
	}

	public DealReviewListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) {
			return;
		}
		userName = (TextView) findViewById(R.id.user_name);
		userPowers = (UserPowers) findViewById(R.id.user_power);
		reviewContent = (TextView) findViewById(R.id.review_content);
		more = (ImageView) findViewById(R.id.more);
	}

	/**
	 * review must not be null because it is dereferenced at once. When User is missing, only the
	 * name and power views are hidden; the body is still set.
	 */
	public void setReview(DPObject review, boolean expand) {
		dpReview = review;
		Log.i("dealreview", dpReview.getString("ReviewBody"));
		DPObject dpuser = dpReview.getObject("User");
		if (dpuser == null) {
			userName.setVisibility(View.INVISIBLE);
			userPowers.setVisibility(View.INVISIBLE);
		} else {
			userName.setText(dpuser.getString("NickName"));
			userPowers.setPower(dpuser.getInt("UserPower"));
			userName.setVisibility(View.VISIBLE);
			userPowers.setVisibility(View.VISIBLE);
		}
		more.setImageResource(expand ? R.drawable.arrow_up : R.drawable.arrow_down);
		// Integer.MAX_VALUE effectively removes the line limit when the row is expanded.
		reviewContent.setMaxLines(expand ? Integer.MAX_VALUE : MAX_LINES);
		reviewContent.setText(dpReview.getString("ReviewBody"));

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The line count is only known after layout, so the arrow's visibility is set here: a body
		// of 7 lines shows it and a body of 6 hides it. The null check skips this before inflation
		// and in edit mode.
		if (more != null) {
			more.setVisibility(reviewContent.getLineCount() > MAX_LINES ? View.VISIBLE : View.INVISIBLE);
		}
	}

}

/*
 * Shows a review summary cell for the current deal and opens the deal's review list when that cell
 * is tapped. onAgentChanged rebuilds the cells on every change. It inflates the layout once
 * through setupView and adds nothing when both TotalReview and TotalReviewRecommend are null or
 * empty. Otherwise updateView fills the texts, and an empty header cell is added before the
 * content cell. A tap launches the reviews URI for the deal ID and records a statistics event with
 * the review count.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.util.DPUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DealInfoReviewAgent extends DealInfoBaseAgent implements View.OnClickListener {
	
	private TextView recText;
	private TextView recCount;
	private ImageView recIcon;
	private View contentView;
	
	private static final String CELL_REVIEW = "02Review.10Content";
	private static final String CELL_REVIEW_HEADER = "02Review.01Header";
	
	public DealInfoReviewAgent(Object host) {
		super(host);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public Bundle saveInstanceState() {
		return super.saveInstanceState();
	}

	@Override
	public void onAgentChanged(Bundle bundle) {
		super.onAgentChanged(bundle);
		// Returning here also skips removeAllCells, so cells from an earlier pass stay in place.
		if (getContext() == null || dpDeal == null) {
			return;
		}
		// Cells are cleared before the empty-data check, so a deal without review data ends up
		// with no review cells at all.
		removeAllCells();
		// The views are inflated only on the first pass that reaches here; later passes reuse them
		// and only rewrite their text.
		if (contentView == null) {
			setupView();
		}
		// Only one of the two fields needs data for the cell to be added; with TotalReview "" and
		// TotalReviewRecommend "5" the cell is still added, but updateView hides it.
		if ((dpDeal.getString("TotalReview") == null || "".equals(dpDeal.getString("TotalReview"))) && (dpDeal.getString("TotalReviewRecommend") == null || "".equals(dpDeal.getString("TotalReviewRecommend")))) {
			return;
		}
		updateView();
		addEmptyCell(CELL_REVIEW_HEADER);
		addCell(CELL_REVIEW, contentView);
	}

	public void setupView() {		
		contentView = res.inflate(getContext(), "deal_info_review", getParentView(), false);
		contentView.setOnClickListener(this);
		recIcon = (ImageView) contentView.findViewById(R.id.deal_info_rec_icon);
		recText = (TextView) contentView.findViewById(R.id.deal_info_rec_text);
		recCount = (TextView) contentView.findViewById(R.id.deal_info_rec_count);
	}

	private void updateView() {
		if (dpDeal != null) {
			String recommendStr = dpDeal.getString("TotalReviewRecommend");
			String reviewCount = dpDeal.getString("TotalReview");
			// With recommend "12" and count "30", the icon shows, the first text shows the 12
			// count and the second shows the 30 total; without a recommend count, the total moves
			// to the first text with 10dp left padding and the second is cleared.
			if(!TextUtils.isEmpty(reviewCount)) {
				if(!TextUtils.isEmpty(recommendStr)) {
					recIcon.setVisibility(View.VISIBLE);
					recText.setText(recommendStr + "个好评");
					recCount.setText("共" + reviewCount + "条评论");
				} else {
					recIcon.setVisibility(View.GONE);
					recText.setText("共" + reviewCount + "条评论");
					recText.setPadding(DPUtils.dip2px(getContext(), 10), 0, 0, 0);
					recCount.setText("");
				}
				contentView.setVisibility(View.VISIBLE);
			} else {
				contentView.setVisibility(View.GONE);
			}			
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("dptuan://tuandealreviews?dealid="
						+ dpDeal.getInt("ID")));
		getContext().startActivity(intent);
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// TotalReview is read as a string here, as it is for display.
		pairs.add(new BasicNameValuePair("number", dpDeal.getString("TotalReview")));
		// The event carries both the displayed review count and the deal ID.
		pairs.add(new BasicNameValuePair("dealgroupid", String.valueOf(dpDeal.getInt("ID"))));
		statisticsEvent("tuan", "tuan_deal_review", "", 0, pairs);
	}
}

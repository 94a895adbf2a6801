/*
 * Builds the header cell of the coupon detail screen: the title, the deal photo and, for
 * reservation deals, the reservation's end date. The header view is inflated once and refilled on
 * every agent change. When a related deal exists the header becomes tappable and opens the deal
 * page, logging a statistics event labelled with the coupon's status.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CouponDetailHeaderAgent extends CouponDetailBaseAgent implements View.OnClickListener {
    private static final String CELL_HEADER = "01Basic.10Header";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

    private View headerView;
    private DPObject dpRelativeDeal;

    public CouponDetailHeaderAgent(Object object) {
	super(object);
    }

    @Override
    public void onAgentChanged(Bundle savedInstanceState) {
	super.onAgentChanged(savedInstanceState);
	if (getContext() != null && dpCoupon != null) {
	    dpRelativeDeal = dpCoupon.getObject("RelativeDeal");
	    if (headerView == null) {
		setupView();
	    }
	    updateView();
	    addCell(CELL_HEADER, headerView);
	}
    }

    private void setupView() {
	headerView = res.inflate(getContext(), R.layout.coupon_detail_header, getParentView(), false);
    }

    private void updateView() {
	TextView titleView = (TextView) headerView.findViewById(android.R.id.title);
	// The full-width colon is turned into a plain one, as in the content agent's send-to-phone
	// title.
	titleView.setText(dpCoupon.getString("Title").replaceAll("：", ":"));

	NetworkImageView imageView = (NetworkImageView) headerView.findViewById(android.R.id.icon);
	// Without a related deal the photo, the go-to-deal marker and the click handler are all left
	// unset, so the header does not respond to taps.
	if (dpRelativeDeal != null) {
	    imageView.setImage(dpRelativeDeal.getString("Photo"));
	    // Sub type 1 shows the reservation's EndDate as an expiry line. Other deals keep the time
	    // view as laid out and center the title vertically instead.
	    if (dpRelativeDeal.getInt("DealSubType") == 1) {
		DPObject dpReservation = dpRelativeDeal.getObject("Reservation");
		TextView timeView = (TextView) headerView.findViewById(R.id.time);
		timeView.setVisibility(View.VISIBLE);
		timeView.setText(sdf.format(new Date(dpReservation.getTime("EndDate"))) + "过期");
	    } else {
		((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
	    }
	    headerView.findViewById(R.id.go_to_deal).setVisibility(View.VISIBLE);
	    headerView.findViewById(R.id.coupon_header_view).setOnClickListener(this);

	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.coupon_header_view:
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
	    intent.putExtra("deal", dpRelativeDeal);
	    startActivity(intent);

	    // The label order matches the other agents: expired wins over used, and anything else
	    // counts as unused.
	    if (dpCoupon.getBoolean("IsExpired")) {
		statisticsEvent("tuan", "tuan_coupondetail_deal", "已过期", 0);
	    } else if (dpCoupon.getBoolean("IsUsed")) {
		statisticsEvent("tuan", "tuan_coupondetail_deal", "已使用", 0);
	    } else {
		statisticsEvent("tuan", "tuan_coupondetail_deal", "未使用", 0);
	    }
	    break;
	}
    }

}

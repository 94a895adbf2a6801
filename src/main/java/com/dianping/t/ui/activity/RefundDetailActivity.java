/*
 * Builds a fixed label and value list for one refund, with a status row, an amount row and then
 * one row per step. Each row goes through OrderLogisticsFragment.addPair into the content view in
 * that order, and nothing is loaded from the network.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.OrderLogisticsFragment;

/**
 * 退款详情 (dptuan://refunddetail, extra "refundinfo": the order's or coupon's RefundInfo): the
 * refund's state (Status 4 refunded, else refunding), amount and steps (Steps[]{Name, ID: when}).
 */
public class RefundDetailActivity extends BaseNovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_list_layout);
		setTitle("退款详情");
		DPObject refund = getObjectParam("refundinfo");
		LinearLayout content = (LinearLayout) findViewById(R.id.content_view);
		// Only Status 4 counts as refunded. Every other value, 0 included, is shown as refunding.
		OrderLogisticsFragment.addPair(getLayoutInflater(), content, "退款状态", refund.getInt("Status") == 4 ? "已退款" : "退款中");
		OrderLogisticsFragment.addPair(getLayoutInflater(), content, "退款金额", "￥" + refund.getString("Amount"));
		DPObject[] steps = refund.getArray("Steps");
		// The null check sits in the loop condition, so a missing Steps array adds no rows and the
		// screen shows just status and amount.
		for (int i = 0; steps != null && i < steps.length; i++)
			OrderLogisticsFragment.addPair(getLayoutInflater(), content, steps[i].getString("Name"), steps[i].getString("ID"));
	}
}

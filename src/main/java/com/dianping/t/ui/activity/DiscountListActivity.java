/*
 * Reuses the parent's voucher list with expired() returning false, and adds a footer row that
 * opens ExpireDiscountListActivity to show the expired vouchers.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

/**
 * 抵用券 (dptuan://discountlist): the user's usable vouchers, listed as the expired ones are, and
 * under them an entry that opens the expired ones.
 */
public class DiscountListActivity extends ExpireDiscountListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Placed after super.onCreate because it looks up the pull-to-refresh list with id list
		// and adds to its inner ListView.
		ListView list = ((PullToRefreshListView) findViewById(R.id.list)).getRefreshableView();
		// Passing the list as the parent with attach false gives the row list layout parameters;
		// addFooterView below does the attaching.
		TextView expiredEntry = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
		expiredEntry.setText("查看过期抵用券");
		expiredEntry.setTextColor(getResources().getColor(R.color.light_orange));
		expiredEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DiscountListActivity.this, ExpireDiscountListActivity.class));
			}
		});
		list.addFooterView(expiredEntry);
	}

	@Override
	protected boolean expired() {
		return false;
	}
}

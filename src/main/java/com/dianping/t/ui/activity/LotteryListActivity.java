package com.dianping.t.ui.activity;

import android.os.Bundle;

import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.fragment.OrderListFragment;

/**
 * 抽奖单 (dptuan://lotterylist): OrderListFragment, under its own title bar, turned to its lottery
 * tab once its tabs are built (at the start when logged in, else back from the login).
 */
public class LotteryListActivity extends BaseNovaActivity {
	private OrderListFragment fragment;
	private boolean lotteryTabShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = (OrderListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new OrderListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	protected TitleBar initCustomTitle() {
		return TitleBar.build(this, TitleBar.TITLE_TYPE_NONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!lotteryTabShown && isLogined()) {
			lotteryTabShown = true;
			fragment.setCurrentTab("lottery");
		}
	}
}

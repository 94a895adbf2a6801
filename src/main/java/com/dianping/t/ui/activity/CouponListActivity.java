/*
 * Shows the unused-coupon list fragment declared in the layout, with the fragment's own title bar
 * hidden.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;

import com.dianping.t.R;
import com.dianping.t.ui.fragment.UnusedCouponListFragment;

/**
 * 我的优惠券列表页面
 */
public class CouponListActivity extends BaseNovaActivity {

    private UnusedCouponListFragment couponListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_list_layout);
        // Looked up only after setContentView, because the fragment is declared in the inflated
        // layout.
        couponListFragment = (UnusedCouponListFragment) getSupportFragmentManager().findFragmentById(
                R.id.coupon_list_fragment);
        couponListFragment.hideFragmentTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

/*
 * Adds the refund section of the coupon detail screen and opens the refund page. Nothing is added
 * unless the coupon has a related deal. Only a deal that allows refunds on an unused coupon gets a
 * wired refund button and a back-stack listener. A tap uses cached refund info if present;
 * otherwise it posts a request with the account token and order id, shows a progress dialog and
 * opens the page when the response arrives. The refund info is kept across recreation through the
 * saved state.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.CouponRefundFragment;

public class CouponDetailRefundAgent extends CouponDetailBaseAgent implements View.OnClickListener, MApiRequestHandler {
    private static final String CELL_REFUND_HEADER = "05Refund.01Header";
    private static final String CELL_REFUND_BTN = "05Refund.10Button";
    private static final String CELL_REFUND_SPACE = "05Refund.20Space";

    /**
     * Non-null only while a refund-info request is in flight. It blocks a second request and
     * identifies that request in the callbacks.
     */
    private MApiRequest mLoadRefundInfoRequest;
    private DPObject dpRefundInfo, dpRelativeDeal;
    private View refundView;
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    public CouponDetailRefundAgent(Object object) {
	super(object);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Restores refund info fetched before recreation, so a later tap can skip the network request.
	if (savedInstanceState != null) {
	    dpRefundInfo = savedInstanceState.getParcelable("refundinfo");
	}
    }

    @Override
    public Bundle saveInstanceState() {
	Bundle bundle;
	// When refund info exists, a new bundle holding only that entry is returned in place of the
	// base state.
	if (dpRefundInfo != null) {
	    bundle = new Bundle();
	    bundle.putParcelable("refundinfo", dpRefundInfo);
	} else {
	    bundle = super.saveInstanceState();
	}
	return bundle;
    }

    @Override
    public void onAgentChanged(Bundle savedInstanceState) {
	super.onAgentChanged(savedInstanceState);
	if (getContext() != null && dpCoupon != null) {
	    dpRelativeDeal = dpCoupon.getObject("RelativeDeal");
	    if (dpRelativeDeal != null) {
		addEmptyCell(CELL_REFUND_HEADER);
		boolean canRefund = dpRelativeDeal.getBoolean("CanRefund");
		boolean isUsed = dpCoupon.getBoolean("IsUsed");
		if (canRefund && !isUsed) {
		    if (refundView == null) {
			refundView = res.inflate(getContext(), "coupon_refund_button", getParentView(), false);
		    }
		    refundView.findViewById(R.id.coupon_refund).setOnClickListener(this);
		    addCell(CELL_REFUND_BTN, refundView);
		    // While any entry is on the fragment back stack, the title bar's right container is
		    // hidden; it reappears once the stack is empty again.
		    if (mBackStackListener == null) {
			mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
			    @Override
			    public void onBackStackChanged() {
				if (fragment.getFragmentManager().getBackStackEntryCount() > 0) {
				    fragment.getTitleBar().findViewById(R.id.title_bar_right_view_container).setVisibility(
					    View.GONE);
				} else {
				    fragment.getTitleBar().findViewById(R.id.title_bar_right_view_container).setVisibility(
					    View.VISIBLE);
				}
			    }
			};
			fragment.getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
		    }
		}
		addEmptyCell(CELL_REFUND_SPACE);
	    }
	}
    }

    @Override
    public void onClick(View v) {
	// With cached info the page opens at once after a statistics event. Otherwise the page opens
	// from onRequestFinish once the info arrives.
	if (dpRefundInfo != null) {
	    if (dpCoupon.getBoolean("IsExpired")) {
		statisticsEvent("tuan", "tuan_coupondetail_refund", "已过期", 0);
	    } else {
		statisticsEvent("tuan", "tuan_coupondetail_refund", "未使用", 0);
	    }
	    go2RefundPage();
	} else {
	    loadRefundInfo();
	}
    }

    private void loadRefundInfo() {
	// Repeated taps while a request is pending send nothing new and open no extra dialog.
	if (mLoadRefundInfoRequest == null) {
	    mLoadRefundInfoRequest = mapiPost(this, "https://app.t.dianping.com/refundgn.bin", "token", getAccount()
		    .token(), "orderid", dpCoupon.getInt("OrderId") + "");
	    mapiService().exec(mLoadRefundInfoRequest, this);
	    showProgressDialog("正在获取退款信息...");
	}
    }

    private void go2RefundPage() {
	CouponRefundFragment.newIntance(context, dpCoupon, dpRefundInfo);
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int progress, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
	// The progress dialog is dismissed for any finished request, before the code checks that the
	// request is the refund one.
	dismissDialog();
	DPObject data = (DPObject) resp.result();
	try {
	    if (mLoadRefundInfoRequest == req) {
		// The field is cleared so a later tap can start a new request, and the response is cached
		// before the page opens.
		mLoadRefundInfoRequest = null;
		dpRefundInfo = data;
		if (dpCoupon.getBoolean("IsExpired")) {
		    statisticsEvent("tuan5", "tuan5_mycoupon_torefund", "已过期", 0);
		} else {
		    statisticsEvent("tuan5", "tuan5_mycoupon_torefund", "未使用", 0);
		}
		go2RefundPage();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
	// On failure the pending marker is cleared so the user can retry, and the server's message is
	// shown in a dialog.
	dismissDialog();
	if (req == mLoadRefundInfoRequest) {
	    mLoadRefundInfoRequest = null;
	    context.showMessageDialog(resp.message());
	}
    }
}

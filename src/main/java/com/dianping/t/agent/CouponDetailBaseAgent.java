/*
 * Base for coupon-detail cells. It requires the host fragment's activity to be a
 * CouponDetailAgentActivity, keeps typed references to that activity and the fragment, and holds
 * the current coupon DPObject. The coupon arrives either as the coupon parcelable in an
 * agent-change bundle or through setDealObject. Helper methods inflate the shared header and table
 * layouts by resource name.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dianping.accountservice.LoginResultListener;
import com.dianping.app.loader.AgentFragment;
import com.dianping.archive.DPObject;
import com.dianping.loader.MyResources;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.ui.activity.CouponDetailAgentActivity;
import com.dianping.t.ui.fragment.CouponDetailAgentFragment;
import com.dianping.t.widget.TableView;

public class CouponDetailBaseAgent extends TuanCellAgent {
    protected final CouponDetailAgentActivity context;
    protected final CouponDetailAgentFragment dealFragment;
    protected DPObject dpCoupon;

    public CouponDetailBaseAgent(Object host) {
        super(host);
        // The host must be an AgentFragment whose activity is a BaseNovaActivity; otherwise these
        // casts throw before the type check runs.
        BaseNovaActivity activity = ((BaseNovaActivity) ((AgentFragment) host).getActivity());

        if (!(activity instanceof CouponDetailAgentActivity)) {
            throw new RuntimeException();
        }

        context = (CouponDetailAgentActivity) activity;
        dealFragment = (CouponDetailAgentFragment) fragment;
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);
        if (bundle != null) {
            // Any non-null bundle overwrites dpCoupon, setting it to null when the bundle has no
            // coupon entry.
            dpCoupon = (DPObject) bundle.getParcelable("coupon");
        }
    }

    public void setDealObject(DPObject deal) {
        this.dpCoupon = deal;
    }

    protected TextView createGroupHeaderCell() {
        return (TextView) MyResources.getResource(CouponDetailBaseAgent.class).inflate(getContext(), "deal_info_group_header", getParentView(), false);
    }

    protected TextView createSimpleTextSmallCell() {
        return (TextView) MyResources.getResource(CouponDetailBaseAgent.class).inflate(getContext(), "deal_info_group_small_header", getParentView(), false);
    }

    /**
     * 创建详情中使用的TableView
     */
    protected TableView createCellContainer() {
        return (TableView) MyResources.getResource(CouponDetailBaseAgent.class).inflate(getContext(), "deal_info_cell_parent", getParentView(), false);
    }

    @Override
    public View getView() {
        // Agents use cells.
       return null;
    }

    public void gotoLogin() {
        context.gotoLogin();
    }

    public void gotoLogin(LoginResultListener loginResultListener) {
        // Dismisses any open dialog before starting login with the given listener. The no-argument
        // overload defers to the activity instead.
        dismissDialog();
        accountService().login(loginResultListener);
    }
}

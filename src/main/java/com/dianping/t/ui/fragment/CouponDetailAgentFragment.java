/*
 * Takes the coupon from saved state on a re-creation and from the launch extra otherwise, and
 * closes the screen when neither holds one. Its view is a scroll view around a vertical container
 * that the agents fill. Once the activity exists, the coupon goes to all agents in one bundle. It
 * is written back on every state save, so a re-created page gets the same coupon. The three agents
 * are keyed by path-like names.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dianping.app.loader.CellAgent;
import com.dianping.archive.DPObject;
import com.dianping.t.agent.CouponDetailContentAgent;
import com.dianping.t.agent.CouponDetailHeaderAgent;
import com.dianping.t.agent.CouponDetailRefundAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The coupon page made of CouponDetail agents: the coupon of the screen's "coupon" extra is handed
 * to every agent under "coupon".
 */
public class CouponDetailAgentFragment extends TuanAgentFragment {

    private DPObject dpCoupon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dpCoupon = savedInstanceState != null ? (DPObject) savedInstanceState.getParcelable("coupon")
                : (DPObject) getActivity().getIntent().getParcelableExtra("coupon");
        if (dpCoupon == null)
            getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout cells = new LinearLayout(inflater.getContext());
        cells.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(cells);
        // The agents draw their cells into this inner container, not into the scroll view.
        setAgentContainerView(cells);
        return scroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putParcelable("coupon", dpCoupon);
        // Dispatch waits for onActivityCreated, by which point onCreateView has set the container
        // the agents draw into.
        dispatchCellChanged(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("coupon", dpCoupon);
    }

    @Override
    protected Map<String, Class<? extends CellAgent>> generaterDefaultAgent() {
        // A HashMap gives the returned agents no defined order.
        Map<String, Class<? extends CellAgent>> agents = new HashMap<String, Class<? extends CellAgent>>();
        agents.put("coupondetail/header", CouponDetailHeaderAgent.class);
        agents.put("coupondetail/content", CouponDetailContentAgent.class);
        agents.put("coupondetail/refund", CouponDetailRefundAgent.class);
        return agents;
    }
}

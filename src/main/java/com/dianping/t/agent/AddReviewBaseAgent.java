/*
 * Base for the cells of the add-review screen. It binds each agent to its TuanAddReviewFragment
 * host, which holds the shared review DPObject that agents read through review() and replace
 * through updateReview(). Agents talk to each other by passing Bundles marked with a hasMsg flag.
 * onAgentChanged offers a non-null bundle to handleMessage first and falls back to onUpdateAgent
 * only when nothing claimed it.
 */
package com.dianping.t.agent;

import android.os.Bundle;

import com.dianping.archive.DPObject;
import com.dianping.t.ui.activity.TuanAddReviewActivity;
import com.dianping.t.ui.fragment.TuanAddReviewFragment;

public class AddReviewBaseAgent extends TuanCellAgent {

    protected TuanAddReviewFragment reviewFragment;
    protected TuanAddReviewActivity activity;

    public AddReviewBaseAgent(Object host) {
        super(host);
        if (!(host instanceof TuanAddReviewFragment)) {
            throw new RuntimeException("This cell is not in TuanAddReviewFragment");
        }
        reviewFragment = (TuanAddReviewFragment) host;
        activity = (TuanAddReviewActivity) reviewFragment.getActivity();
    }

    /**
     * A marked message is consumed by the default handleMessage, so a broadcast never causes a
     * redraw. A null bundle always reaches onUpdateAgent.
     */
    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);
        boolean handled = false;
        if (bundle != null) {
            handled = handleMessage(bundle);
        }
        if (!handled) {
            onUpdateAgent(bundle);
        }
    }

    protected void onUpdateAgent(Bundle bundle) {
    }

    public DPObject review() {
        return reviewFragment.review();
    }

    public void updateReview(DPObject review) {
        reviewFragment.setReview(review);
    }

    protected void sendMessage(String agentName, Bundle bundle) {
        if (bundle != null) {
            bundle.putBoolean("hasMsg", true);
            dispatchAgentChanged(agentName, bundle);
        }
    }

    protected void dispatchMessage(Bundle bundle) {
        if (bundle != null) {
            bundle.putBoolean("hasMsg", true);
            dispatchAgentChanged(null, bundle);
        }
    }

    protected boolean handleMessage(Bundle bundle) {
        return bundle.getBoolean("hasMsg", false);
    }

}

package com.dianping.t.ui.activity;

import com.dianping.app.loader.AgentFragment;
import com.dianping.t.ui.fragment.TuanAddReviewFragment;

/**
 * Writing a review of a bought deal: TuanAddReviewFragment with the review agents. Started with the
 * extra "review" (a ReviewProfile) or "rateid".
 */
public class TuanAddReviewActivity extends TuanAgentActivity {
	private TuanAddReviewFragment fragment;

	@Override
	protected AgentFragment getAgentFragment() {
		if (fragment == null)
			fragment = new TuanAddReviewFragment();
		return fragment;
	}
}

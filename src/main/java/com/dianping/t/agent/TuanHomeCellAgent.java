/*
 * Home-page agent base that passes top-cell placement and scrolling to the hosting fragment; each
 * call casts it to TuanHomeAgentFragment and fails with ClassCastException otherwise.
 */
package com.dianping.t.agent;

import android.view.View;

import com.dianping.t.ui.fragment.TuanHomeAgentFragment;

public class TuanHomeCellAgent extends TuanCellAgent {

	public TuanHomeCellAgent(Object fragment) {
		super(fragment);
	}
	
	public void setTopCell(View topCell) {
		((TuanHomeAgentFragment) getFragment()).setTopCell(topCell, this);
	}
	
	public void scrollToTopCell() {
		((TuanHomeAgentFragment) getFragment()).scrollToTopCell();
	}

	public View getTopCellContainer() {
		return ((TuanHomeAgentFragment) getFragment()).getTopCellContainer();
	}
	
}

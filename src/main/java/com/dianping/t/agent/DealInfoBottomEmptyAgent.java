/*
 * Adds one transparent 15dp spacer cell under a fixed key on every agent change, after the base
 * class updates the deal.
 */
package com.dianping.t.agent;

import android.os.Bundle;

public class DealInfoBottomEmptyAgent extends DealInfoBaseAgent {
    private static final String CELL_BOTTOM_EMPTY = "Empty.Bottom";

    public DealInfoBottomEmptyAgent(Object host) {
        super(host);
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);
        addEmptyCell(CELL_BOTTOM_EMPTY);
    }
}

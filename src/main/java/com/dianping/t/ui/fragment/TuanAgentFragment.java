/*
 * Base fragment for agent-based pages that fans a refresh out to its agents. On destroy it
 * unregisters itself from the city, account and location services.
 */
package com.dianping.t.ui.fragment;

import com.dianping.accountservice.AccountListener;
import com.dianping.app.CityConfig;
import com.dianping.app.loader.AgentFragment;
import com.dianping.app.loader.CellAgent;
import com.dianping.t.agent.TuanCellAgent;

public abstract class TuanAgentFragment extends AgentFragment {

    /**
     * Visits agents in agentList order and calls onRefresh only on those implementing
     * OnCellRefreshListener; does nothing once detached.
     */
    public final void onRefresh() {
        if (getActivity() != null) {
            for (String agentName : agentList) {
                CellAgent agent = agents.get(agentName);
                if (agent instanceof TuanCellAgent.OnCellRefreshListener) {
                    ((TuanCellAgent.OnCellRefreshListener) agent).onRefresh();
                }
            }
        }
    }

    public void onRefreshComplete() {
        // for override
    }

    @Override
    public boolean locationCare() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this instanceof CityConfig.SwitchListener) {
            cityConfig().removeListener((CityConfig.SwitchListener) this);
        }
        // City and account listeners are removed only when a subclass implements that interface;
        // the location listener is always removed.
        if (this instanceof AccountListener) {
            accountService().removeListener(this);
        }
        locationService().removeListener(this);
    }
}

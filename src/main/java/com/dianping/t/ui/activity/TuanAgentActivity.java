package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dianping.app.loader.AgentFragment;
import com.dianping.t.R;

/**
 * A screen made of one AgentFragment (getAgentFragment()), put in its own container so that the
 * title bar's back button still closes the screen; a recreated screen keeps the restored fragment.
 */
public abstract class TuanAgentActivity extends BaseNovaActivity {

    protected abstract AgentFragment getAgentFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.agent_fragment);
        setContentView(container);
        if (getSupportFragmentManager().findFragmentById(R.id.agent_fragment) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.agent_fragment, getAgentFragment()).commit();
    }
}

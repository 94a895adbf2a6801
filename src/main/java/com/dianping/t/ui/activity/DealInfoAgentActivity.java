/*
 * Hosts a DealInfoAgentFragment as its agent fragment, creating it on the first call and returning
 * that same instance on later calls; it clears the title on create and turns off the right-swipe
 * handling.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.dianping.app.loader.AgentFragment;
import com.dianping.t.ui.fragment.DealInfoAgentFragment;

public class DealInfoAgentActivity extends TuanAgentActivity {
    
    private DealInfoAgentFragment mFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("");
    }

    @Override
    protected AgentFragment getAgentFragment() {
        if (mFragment == null) {
            mFragment = new DealInfoAgentFragment();
        }
        return mFragment;
    }

    @Override
    protected boolean swipeRight(MotionEvent ev) {
        return false;
    }
}

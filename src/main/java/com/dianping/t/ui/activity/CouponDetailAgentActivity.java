/*
 * Hosts a coupon detail agent fragment, creating it on the first request and returning the same
 * instance after that.
 */
package com.dianping.t.ui.activity;

import com.dianping.app.loader.AgentFragment;
import com.dianping.t.ui.fragment.CouponDetailAgentFragment;

public class CouponDetailAgentActivity extends TuanAgentActivity{
    private CouponDetailAgentFragment mFragment;

	@Override
    protected AgentFragment getAgentFragment() {
    	if( mFragment == null ){
    		mFragment = new CouponDetailAgentFragment();
    	}
        return mFragment;
    }
}

/*
 * Payment web page that builds title bar style 1 and returns false from addToParam.
 */
package com.dianping.t.ui.activity;

import com.dianping.t.titlebar.TitleBar;

public class PayWebActivity extends TuanWebActivity {

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 1);
    }
    
    @Override
    protected boolean addToParam() {
        return false;
    }
}

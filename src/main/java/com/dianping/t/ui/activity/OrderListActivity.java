/*
 * Order tabs built on FragmentTabActivity, where each tab's label is also its fragment tag. That
 * lets setIsEdit find each tab's fragment with findFragmentByTag. The edit button is a title-bar
 * item that flips isEdit, and setIsEdit updates the button text and the fragments' edit views
 * together.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.ui.fragment.TuanOrderAllTypeFragment;
import com.dianping.t.ui.fragment.TuanOrderBaseFragment;
import com.dianping.t.ui.fragment.TuanOrderPaidFragment;
import com.dianping.t.ui.fragment.TuanOrderRefundFragment;

/**
 * 我的订单: tabs of all, paid and refund orders (dptuan://orderlist?tab=paid|unused|refund|unpaid,
 * dptuan://alltypeorderlist). The title bar's edit item ("remove") turns the shown tab's edit mode
 * on and off; leaving a tab or deleting leaves it.
 */
public class OrderListActivity extends FragmentTabActivity {
    private static final String[] TABS = { "全部", "已付款", "退款单" };
    private static final Class<?>[] FRAGMENTS = { TuanOrderAllTypeFragment.class, TuanOrderPaidFragment.class,
            TuanOrderRefundFragment.class };

    private Button editButton;
    private boolean isEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so it exists before any onTabChanged call, because
        // setIsEdit writes its text.
        editButton = new Button(this);
        editButton.setText("编辑");
        super.onCreate(savedInstanceState);
        setTitle("我的订单");
        for (int i = 0; i < TABS.length; i++) {
            // The label is the tag, so TABS holds both the tab text and the key that setIsEdit
            // looks fragments up by.
            addTab(TABS[i], R.layout.common_tab_indicator, FRAGMENTS[i], null);
            ((TextView) mTabHost.getTabWidget().getChildTabViewAt(i)).setText(TABS[i]);
        }
        String tab = getStringParam("tab");
        if (savedInstanceState == null)
            mTabHost.setCurrentTab("paid".equals(tab) || "unused".equals(tab) ? 1 : "refund".equals(tab) ? 2 : 0);
        // Added under the key "remove", which removeTitleRightView callers use to take the button
        // off.
        getTitleBar().addRightViewItem(editButton, "remove", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsEdit(!isEdit);
            }
        });
    }

    @Override
    protected void setOnContentView() {
        setContentView(R.layout.order_list_tabs);
    }

    @Override
    public void onTabChanged(String tag) {
        // Turns edit mode off on every fragment before the switch, so no hidden tab stays in edit
        // mode.
        setIsEdit(false);
        super.onTabChanged(tag);
    }

    /** Edit mode on for the shown tab, or off for every tab. */
    public void setIsEdit(boolean edit) {
        isEdit = edit;
        editButton.setText(edit ? "完成" : "编辑");
        for (String tag : TABS) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            // Turning edit on reaches only the current tab's fragment; turning it off reaches
            // every one. A tab whose fragment is not built yet gives null, which the instanceof
            // check skips.
            if (f instanceof TuanOrderBaseFragment && (!edit || tag.equals(mTabHost.getCurrentTabTag())))
                ((TuanOrderBaseFragment) f).showEditView(edit);
        }
    }

    public void removeTitleRightView(String key) {
        getTitleBar().removeRightViewItem(key);
    }
}

/*
 * Screen of bottom tabs. onCreate must run before addTab, because it sets the layout through the
 * overridable setOnContentView and calls TabHost.setup. addTab records a TabInfo per tag and gives
 * TabHost only an empty placeholder view. onTabChanged then adds, hides and shows the real
 * fragments in one transaction, and lastTab tracks which one is visible. The current tag is saved
 * under "tab" and chosen again on restore.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import com.dianping.t.R;

import java.util.HashMap;

/**
 * Screen of tabs at the bottom (android:id/tabhost): each tab, found by its tag, shows one
 * fragment in android:id/tabcontent, made on first choice and then hidden and shown again.
 */
public class FragmentTabActivity extends BaseNovaActivity implements TabHost.OnTabChangeListener {

    protected TabHost mTabHost;
    /**
     * Tag to tab record; onTabChanged ignores a tag that is not in this map.
     */
    private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    /**
     * Null until the first onTabChanged; it holds the tab whose fragment must be hidden on the
     * next switch.
     */
    private TabInfo lastTab;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        /**
         * Null until the tab is first shown, or set in addTab to a fragment that was restored
         * under the same tag.
         */
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * TabHost needs a content view per tab; this returns an empty zero-size view, because the
     * fragments in tabcontent do the real display.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final View view;

        DummyTabFactory(View view) {
            this.view = view;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(view.getContext());
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the tabhost lookup, because the layout it sets supplies
        // android:id/tabhost and android:id/tabcontent.
        setOnContentView();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
    }

    protected void setOnContentView() {
        setContentView(R.layout.fragment_tabs_bottom);
    }

    public void addTab(String tag, int indicatorLayout, Class<?> clss, Bundle args) {
        // Inflated with the tab widget as parent only for layout parameters; TabHost attaches it
        // through setIndicator.
        View indicator = getLayoutInflater().inflate(indicatorLayout, mTabHost.getTabWidget(), false);
        TabInfo info = new TabInfo(tag, clss, args);
        // A fragment restored with the activity stays hidden until its tab is chosen again.
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses one the FragmentManager restored, instead of
        // adding a second copy.
        info.fragment = fm.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isHidden())
            fm.beginTransaction().hide(info.fragment).commitAllowingStateLoss();
        tabs.put(tag, info);
        // tabs.put runs before this call because adding the first tab makes TabHost select it and
        // call onTabChanged, which looks the tag up in tabs.
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(new DummyTabFactory(mTabHost)));
    }

    public void setTabWidgetBackground(int resId) {
        mTabHost.getTabWidget().setBackgroundResource(resId);
    }

    public void setCurrentTabByTag(String tag) {
        mTabHost.setCurrentTabByTag(tag);
    }

    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = tabs.get(tag);
        // Reselecting the shown tab, or a tag never added, changes nothing.
        if (newTab == null || newTab == lastTab)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (lastTab != null && lastTab.fragment != null)
            ft.hide(lastTab.fragment);
        if (newTab.fragment == null) {
            // Built from the class name and args, then added under the tag so addTab and
            // OrderListActivity can find it later with findFragmentByTag.
            newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
            ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
        } else {
            ft.show(newTab.fragment);
        }
        lastTab = newTab;
        // commitAllowingStateLoss lets a switch after the state is saved go through without
        // throwing. executePendingTransactions makes the new fragment's views exist before this
        // method returns.
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Null when nothing was saved; otherwise it is the tag written in onSaveInstanceState.
        String tab = savedInstanceState.getString("tab");
        if (tab != null)
            setCurrentTabByTag(tab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }
}

/*
 * Keeps three sequences in step by position: the TabHost's tabs, the pager's pages, and the
 * tabClasses and tabArgs lists. Each addTab call appends to all three. The adapter builds the
 * fragment for a position from the class and args at that index. onTabChanged turns the pager to
 * the current tab's index, and onPageSelected selects the tab at the page's index. The current
 * index is saved under "tab" and selected again on restore.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dianping.t.R;

import java.util.ArrayList;

/**
 * Tabs (android:id/tabhost) over a pager (R.id.pager) of fragments, one page per tab: choosing a
 * tab turns the pager to its page and turning the pager selects the tab. The content view, set in
 * setOnContentView, holds both.
 */
public abstract class FragmentTabsPager extends BaseNovaActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    protected TabHost mTabHost;
    protected ViewPager mViewPager;
    private final ArrayList<Class<?>> tabClasses = new ArrayList<Class<?>>();
    private final ArrayList<Bundle> tabArgs = new ArrayList<Bundle>();
    private FragmentPagerAdapter adapter;

    /**
     * Must set a layout that holds android:id/tabhost and R.id.pager; onCreate calls it before
     * looking either up.
     */
    protected abstract void setOnContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnContentView();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The position indexes both lists, which addTab fills together, so the class and
                // its args always belong to the same tab.
                return Fragment.instantiate(FragmentTabsPager.this, tabClasses.get(position).getName(), tabArgs.get(position));
            }

            @Override
            public int getCount() {
                return tabClasses.size();
            }
        };
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(this);
    }

    /** indicatorLayout holds the title in android:id/title, or is itself that TextView. */
    public void addTab(String title, int indicatorLayout, Class<? extends Fragment> clss, Bundle args) {
        View indicator = getLayoutInflater().inflate(indicatorLayout, mTabHost.getTabWidget(), false);
        ((TextView) (indicator instanceof TextView ? indicator : indicator.findViewById(android.R.id.title))).setText(title);
        tabClasses.add(clss);
        tabArgs.add(args);
        // Runs before mTabHost.addTab, because adding the first tab selects it and onTabChanged
        // turns the pager, which must already count the new page.
        adapter.notifyDataSetChanged();
        // The title doubles as the tab tag. The content is an empty view, since the pager shows
        // the pages.
        mTabHost.addTab(mTabHost.newTabSpec(title).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(FragmentTabsPager.this);
            }
        }));
    }

    public void setTabWidgetBackground(int resId) {
        mTabHost.getTabWidget().setBackgroundResource(resId);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Uses the tab's index, not tabId, because the pager is addressed by position.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageSelected(int position) {
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 when "tab" is missing, so the first tab is chosen.
        mTabHost.setCurrentTab(savedInstanceState.getInt("tab"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mTabHost.getCurrentTab());
    }
}

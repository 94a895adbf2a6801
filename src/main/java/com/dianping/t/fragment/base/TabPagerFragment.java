package com.dianping.t.fragment.base;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.ui.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * A fragment of tabs (android:id/tabhost) over a pager (R.id.pager, in R.id.tabcontent_layer) of
 * views, one page per tab, under its own title bar (layout coupon_tab_pager): choosing a tab turns
 * the pager to its page and turning the pager selects the tab.
 */
public class TabPagerFragment extends BaseFragment implements TabHost.OnTabChangeListener {

	protected TabHost mTabHost;
	private ViewPager mViewPager;
	private final ArrayList<View> pages = new ArrayList<View>();
	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	@Override
	protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.coupon_tab_pager, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabHost.setCurrentTab(position);
			}
		});
	}

	/** indicatorLayout holds the title in android:id/title, or is itself that TextView; content is the tab's page. */
	public void addTab(String title, int indicatorLayout, View content, Bundle args) {
		View indicator = LayoutInflater.from(getActivity()).inflate(indicatorLayout, null);
		((TextView) (indicator instanceof TextView ? indicator : indicator.findViewById(android.R.id.title))).setText(title);
		pages.add(content);
		adapter.notifyDataSetChanged();
		mTabHost.addTab(mTabHost.newTabSpec(title).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(getActivity());
			}
		}));
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	/** Told of the pager's turns, besides the tabs. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPager.setOnPageChangeListener(listener);
	}
}

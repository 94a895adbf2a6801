/*
 * Provides a fragment whose content is a pull-to-refresh scroll view that lays out an Adapter's
 * items. onViewCreated finds the view and installs a refresh listener. On each pull, the listener
 * stamps the current date and time as the last-updated label and calls the onPullToRefresh hook.
 * setAdapter and setEmptyView forward to the scroll view, so they work only after onViewCreated
 * has run.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ScrollView;

import com.dianping.t.R;
import com.dianping.t.widget.AdapterPullToRefreshScrollView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;

public class BaseAdapterPtrScrollViewFragment extends BaseFragment {

	protected AdapterPullToRefreshScrollView scrollView;

	@Override
	protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.base_adapter_ptr_scrollview_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scrollView = (AdapterPullToRefreshScrollView) view.findViewById(R.id.scrollview);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Abbreviated date and time in the device locale, shown in the pull header as the
				// last refresh time.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_ABBREV_ALL);
				scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				onPullToRefresh();
			}
		});
	}

	/**
	 * Does nothing by default; subclasses override it to reload data, and it is called on the UI
	 * thread for each pull.
	 */
	protected void onPullToRefresh() {

	}

	/**
	 * Depends on scrollView, which onViewCreated assigns, so calling this earlier fails.
	 */
	public void setEmptyView(View empView) {
		scrollView.setEmptyView(empView);
	}

	public void setAdapter(Adapter adapter) {
		scrollView.setAdapter(adapter);
	}
}

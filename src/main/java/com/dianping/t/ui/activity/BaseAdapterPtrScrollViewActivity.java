/*
 * Hosts an AdapterPullToRefreshScrollView: onCreate sets the layout through the overridable
 * onSetContentView and then finds the view by id, so an override must supply a layout containing
 * that id. Each pull stamps the current date and time as the last-updated label, then calls the
 * onPullToRefresh hook.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.ScrollView;

import com.dianping.t.widget.AdapterPullToRefreshScrollView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;

public class BaseAdapterPtrScrollViewActivity extends BaseNovaActivity {

	protected AdapterPullToRefreshScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onSetContentView();
		scrollView = (AdapterPullToRefreshScrollView) findViewById(com.dianping.t.R.id.scrollview);
		scrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						String label = DateUtils.formatDateTime(
								BaseAdapterPtrScrollViewActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						onPullToRefresh();
					}
				});

	}

	protected void onSetContentView() {
		setContentView(com.dianping.t.R.layout.base_adapter_ptr_scrollview_layout);
	}

	/**
	 * setEmptyView and setAdapter need onCreate to have run first, since scrollView is assigned
	 * there.
	 */
	public void setEmptyView(View empView) {
		scrollView.setEmptyView(empView);
	}

	public void setAdapter(Adapter adapter) {
		scrollView.setAdapter(adapter);
	}

	protected void onPullToRefresh() {

	}


}

/*
 * Base for deal-list fragments. It holds the deal objects, a has-more flag, an error message, the
 * query id and an empty-state text view. setDealList replaces the list and then calls
 * notifyDataSetChanged, which does nothing here, so any refresh of the display comes from an
 * override. appendDeals adds without notifying. pullToRefresh asks the registered listener to
 * update tab 0 and sets a flag so that the next non-empty page replaces the list instead of
 * extending it. goToDealInfoPage opens the deal page with links that are static and shared by
 * every instance.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.util.ArrayList;

public class DealBaseFragment extends BaseFragment {

	private static final String TAG = DealBaseFragment.class.getSimpleName();

	public static final String DEF_EMPTY_MSG = "今日暂无团购，不想错过每一天的惊喜？到网站上邮件订阅每日团购信息！";
	public static final String DEF_RANGE_FILTER_EMPTY_MSG = "此条件下没有团购哦，换个范围或分类看看吧。";
	public static final String DEF_RANGE_FILTER_TODAY_EMPTY_MSG = "此条件下没有今日发布的团购哦，换个范围或分类看看吧。";
	public static final String DEF_FILTER_EMPTY_MSG = "此条件下没有团购哦，换个地区或分类看看吧。";
	public static final String DEF_FILTER_TODAY_EMPTY_MSG = "此条件下没有今日发布的团购哦，换个地区或分类看看吧。";

	/**
	 * setSelectedItem sets this to true and nothing here resets it.
	 */
	protected boolean changedByMenu;

	protected int selectedItem;                                    // 当前的请求，默认是列表第0项
	protected ArrayList<DPObject> dealList = new ArrayList<DPObject>();
	protected boolean hasNext = true;
	protected String errorMsg;
	protected String utm;
	protected String queryid;
	protected TextView emptyView;

	protected boolean isPullToRefresh;

	protected OnDealListShouldUpdateListener mListener;

	/** The links of the last search's answer, handed to the deal page. */
	public static String buyLink, selectLink, detailLink;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The empty view is inflated without being attached; this method returns the view built by
		// super.
		emptyView =
			(TextView) inflater.inflate(R.layout.simple_list_item_18, container, false);
		Drawable drawable = getResources().getDrawable(R.drawable.empty_page_nothing);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		emptyView.setCompoundDrawablePadding(8);
		emptyView.setCompoundDrawables(drawable, null, null, null);
		emptyView.setText(DEF_FILTER_EMPTY_MSG);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public interface OnDealListShouldUpdateListener {
		void onDealListShouldUpdate(int tab);
	}

	/**
	 * 为团购列表指定监听器
	 * 
	 * @param listener 监听器
	 */
	public void setOnDealListShouldUpdateListener(OnDealListShouldUpdateListener listener) {
		mListener = listener;
	}

	/**
	 * Clears the error and turns paging back on; only a forced refresh also drops the loaded
	 * deals.
	 */
	public void refresh(boolean force) {
		errorMsg = null;
		hasNext = true;
		if (force)
			dealList.clear();
		notifyDataSetChanged();
	}

	/**
	 * 下拉列表刷新
	 */
	public void pullToRefresh() {
		// With no listener, the flag stays false and the call does nothing.
		if (mListener != null) {
			isPullToRefresh = true;
			mListener.onDealListShouldUpdate(0);
		}
	}

	public boolean isPullToRefresh() {
		return isPullToRefresh;
	}

	public void setError(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void notifyDataSetChanged() {
	}

	/**
	 * Uses emptyView, so it needs onCreateView to have run first.
	 */
	public void setEmpty(String defaultErrorMsg) {
		hasNext = false;
		errorMsg = null;
		dealList.clear();
		emptyView.setText(defaultErrorMsg);
	}

	/**
	 * 设置团购列表
	 */
	public void setDealList(ArrayList<DPObject> dealList, boolean hasNext,
	                        String errorMsg) {
		this.hasNext = hasNext;
		this.errorMsg = errorMsg;
		// The list is cleared before the null check, so setDealList always replaces the list, and
		// null input leaves it empty.
		this.dealList.clear();
		if (dealList != null) {
			if (isPullToRefresh) { // 下拉刷新
				this.dealList.clear();
			}
			this.dealList.addAll(dealList);
		}
		notifyDataSetChanged();
	}

	/**
	 * ArrayList append
	 */
	public void appendDeals(ArrayList<DPObject> dealList, boolean hasNext,
	                        String errorMsg, String queryid) {
		this.hasNext = hasNext;
		this.errorMsg = errorMsg;
		if (!TextUtils.isEmpty(queryid)) {
			this.queryid = queryid;
		}
		if (dealList != null) {
			// During a pull refresh a non-empty page replaces the list, while an empty page keeps
			// the old deals. The flag is not reset here.
			if (isPullToRefresh && dealList.size() > 0) {
				this.dealList.clear();
			}
			this.dealList.addAll(dealList);
		}
	}

	protected void setSelectedItem(int position) {
		this.changedByMenu = true;
		selectedItem = position;
	}

	/**
	 * Returns 0 whatever selectedItem holds.
	 */
	public int getSelectedItem() {
		return 0;
	}

	/**
	 * @param deal Item的DPObject 跳转到该团单的团购详情
	 */
	protected void goToDealInfoPage(DPObject deal) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
		intent.putExtra("deal", deal);
		intent.putExtra("utm", utm);
		intent.putExtra("buyLink", buyLink).putExtra("selectLink", selectLink).putExtra("detailLink", detailLink);
		// Opens the deal page with request code 1 and passes the deal, utm and the three shared
		// links as extras.
		startActivityForResult(intent, 1);
	}

}

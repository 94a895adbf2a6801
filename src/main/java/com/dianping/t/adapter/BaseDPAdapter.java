/*
 * Pages a list of DPObject rows into a list view and adds one status row after them. That row
 * shows loading while more pages remain, an error when errorMsg is set, or an empty message when
 * the last page brought nothing. Loading is driven by drawing: when getView draws the loading row
 * it calls the subclass's loadNextData. The response must come back through appendList, which adds
 * the rows and updates the paging fields. pullToReset and reset restart paging, and the
 * save/restore pair carries the whole state across recreation.
 */
package com.dianping.t.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.t.util.Utils;
import com.dianping.widget.LoadingErrorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseDPAdapter extends BasicAdapter {

	/**
	 * When true, the next appendList replaces the current rows instead of adding to them, so the
	 * old rows stay visible while a refresh loads.
	 */
	protected boolean isPullToRefresh = false;
	protected ArrayList<DPObject> dpList = new ArrayList<DPObject>();
	protected boolean isEnd;
	protected String errorMsg;

	protected int startIndex;
	protected int nextStartIndex;
	protected int recordCount;
	protected String queryId;

	protected String emptyMsg;
	
	@Override
	public int getCount() {
		// Once paging has ended without an error, no status row follows the data, except a single
		// empty row when there is no data at all: isEnd with 0 rows gives 1, and with 7 rows gives
		// 7.
		if (isEnd && TextUtils.isEmpty(errorMsg)) {
			return isEnd && dpList.size() == 0 ? 1 : dpList.size();
		} else {
			// Otherwise one extra row follows the data for loading or error, so 10 rows not yet
			// ended gives 11.
			return dpList.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		// The checks run in order: a data row, then empty (ended with no rows) ahead of error,
		// then error if errorMsg is non-empty, else loading.
		return (position < dpList.size() ? dpList.get(position) : (isEnd && dpList.size() == 0 ? EMPTY : (!TextUtils.isEmpty(errorMsg) ? ERROR : LOADING)));
	}
	
	/**
	 * Returns the index of the first row whose "ID" int equals that of dpo, or -1 when dpo is null
	 * or nothing matches; the scan is linear.
	 */
	public int getPosition(DPObject dpo) {
		if (dpo != null) {
			int positon = 0;
			for (DPObject object : dpList) {
				if (object.getInt("ID") == dpo.getInt("ID")) {
					return positon;
				}
				positon++;
			}
		}
		return -1;
	}
	
	public int getDPCount() {
		return dpList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public abstract void loadNextData();

	/**
	 * Keeps dpList so the rows stay on screen, clears paging and error state, and starts loading
	 * at once. It does not notify; the refresh shows when appendList runs.
	 */
	public void pullToReset(boolean pullToRefresh) {
		isPullToRefresh = pullToRefresh;
		isEnd = false;
		errorMsg = null;
		startIndex = 0;
		nextStartIndex = 0;
		queryId = null;
		recordCount = 0;
		emptyMsg = null;
		loadNextData();
	}

	/**
	 * Unlike pullToReset, this empties the rows and starts no request. The notify makes the
	 * loading row draw, and drawing it calls loadNextData.
	 */
	public void reset() {
		this.isPullToRefresh = false;
		dpList.clear();
		isEnd = false;
		errorMsg = null;
		startIndex = 0;
		nextStartIndex = 0;
		queryId = null;
		recordCount = 0;
		emptyMsg = null;
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		// The type numbers 0 to 3 must stay below getViewTypeCount, which is 4.
		return obj == ERROR ? 0 : (obj == LOADING ? 1 : (obj == EMPTY ? 2 : 3));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only data rows are clickable; status rows are not.
		return Utils.isDPObjectof(getItem(position));
	}

	protected String emptyMessage() {
		return emptyMsg;
	}

	@Override
	public final View getView(int position, View convertView, final ViewGroup parent) {
		Object item = getItem(position);
		View view = null;
		if (Utils.isDPObjectof(item)) {
			view = getDPItemView(position, convertView, parent);
		} else if (item == ERROR) {
			view = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {

				@Override
				public void loadRetry(View view) {
					// Clearing the error turns the trailing row back into a loading row, and
					// drawing that row calls loadNextData again.
					errorMsg = null;
					notifyDataSetChanged();
				}
			}, parent, convertView);
		} else if (item == LOADING) {
			// This runs on every draw of the loading row, so loadNextData must ignore calls while
			// a request is already running.
			loadNextData();
			view = getLoadingView(parent, convertView);
		} else if (item == EMPTY) {
			view = getEmptyView(emptyMessage(), "暂无相关数据", parent, convertView);
		}
		return view;
	}

	public abstract View getDPItemView(int position, View convertView, ViewGroup parent);

	/**
	 * Rows are added only when Utils.isDPObjectof accepts the result, but errorMsg is always
	 * overwritten with msg. Passing null clears an error, and passing a message with a null result
	 * shows the error row.
	 */
	public void appendList(DPObject dpResultList, String msg) {
		if (Utils.isDPObjectof(dpResultList)) {
			if (isPullToRefresh) {
				isPullToRefresh = false;
				dpList.clear();
			}
			// A missing "List" array leaves the rows as they were, while the paging fields below
			// are still updated.
			if (dpResultList.getArray("List") != null) {
				dpList.addAll(Arrays.asList(dpResultList.getArray("List")));
			}
			isEnd = dpResultList.getBoolean("IsEnd");
			recordCount = dpResultList.getInt("RecordCount");
			startIndex = dpResultList.getInt("StartIndex");
			nextStartIndex = dpResultList.getInt("NextStartIndex");
			emptyMsg = dpResultList.getString("EmptyMsg");
			queryId = dpResultList.getString("QueryID");
		}
		this.errorMsg = msg;
		notifyDataSetChanged();
	}

	public void appendDPObject(DPObject dpObject) {
		if (Utils.isDPObjectof(dpObject)) {
			dpList.add(dpObject);
			notifyDataSetChanged();
		}
	}

	public void appendDPObject(List<DPObject> dpList) {
		if (dpList != null) {
			this.dpList.addAll(dpList);
			notifyDataSetChanged();
		}
	}

	public void remove(Object view) {
		// Uses List.remove(Object), so the first element equal to the argument is removed, and the
		// view refreshes only if one was found.
		if (dpList.remove(view)) {
			notifyDataSetChanged();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString("BaseDPAdapter_emptymsg", emptyMsg);
		outState.putInt("BaseDPAdapter_startindex", startIndex);
		outState.putInt("BaseDPAdapter_nextstartindex", nextStartIndex);
		outState.putInt("BaseDPAdapter_recordcount", recordCount);
		outState.putString("BaseDPAdapter_queryid", queryId);
		outState.putString("BaseDPAdapter_errormsg", errorMsg);
		outState.putBoolean("BaseDPAdapter_isend", isEnd);
		outState.putParcelableArrayList("BaseDPAdapter_dplist", dpList);
	}

	/**
	 * Replaces dpList with the restored list and does not notify, so the caller must refresh the
	 * view.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		emptyMsg = savedInstanceState.getString("BaseDPAdapter_emptymsg");
		startIndex = savedInstanceState.getInt("BaseDPAdapter_startindex");
		nextStartIndex = savedInstanceState.getInt("BaseDPAdapter_nextstartindex");
		recordCount = savedInstanceState.getInt("BaseDPAdapter_recordcount");
		queryId = savedInstanceState.getString("BaseDPAdapter_queryid");
		errorMsg = savedInstanceState.getString("BaseDPAdapter_errormsg");
		isEnd = savedInstanceState.getBoolean("BaseDPAdapter_isend");
		dpList = savedInstanceState
				.<DPObject> getParcelableArrayList("BaseDPAdapter_dplist");
	}

	public int getNextStartIndex() {
		return nextStartIndex;
	}

	public int getRecordCount() {
		return recordCount;
	}

}

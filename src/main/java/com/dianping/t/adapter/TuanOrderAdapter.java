/*
 * Loads a user's orders page by page for one filter value, and has an edit mode in which rows are
 * checked and the checked orders are deleted in one request. Drawing the base class's loading row
 * calls loadNextData, which sends an order-list request unless one is in flight. Its callback adds
 * the page through appendList and adds one unchecked entry per order to checkList, so checkList
 * indexes match dpList. Both request fields also mark a request in flight and are cleared in both
 * callbacks. A successful delete leaves edit mode, resets the list so it reloads, and reports
 * through onOrderDeleted.
 */
package com.dianping.t.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.ui.activity.OrderListActivity;

import java.util.ArrayList;

public class TuanOrderAdapter extends BaseDPAdapter implements
		MApiRequestHandler {

	/**
	 * Non-null while an order-list page is being fetched; getOrderList sends nothing while it is
	 * set.
	 */
	MApiRequest getOrderListRequest;

	MApiRequest deleteOrdersRequest;

	DPActivity mContext;

	/**
	 * One of the ORDER_FILTER_* values, sent as the filter parameter of every list request.
	 */
	int filter = 0;
	public static final int ORDER_FILTER_ALL = 0;
	public static final int ORDER_FILTER_UNPAY = 1;
	public static final int ORDER_FILTER_PAID = 2;
	public static final int ORDER_FILTER_LOTTERY = 3;
	public static final int ORDER_FILTER_UNUSED = 4;
	public static final int ORDER_FILTER_REFUND = 5;

	private boolean isEdit = false;

	/**
	 * check type of each order; a value above 0 means selected.
	 * */
	protected ArrayList<Integer> checkList = new ArrayList<Integer>();
	/**
	 * setChecked and deleteOrders do not update this. Callers keep it in step through
	 * setCheckedSize, and resetCheckList sets it to zero.
	 */
	private int checkedSize = 0;

	public TuanOrderAdapter(DPActivity context, int filter) {
		this.mContext = context;
		this.filter = filter;
	}

	/**
	 * Builds a GET with the account token, the filter and the start offset, with caching disabled
	 * so each page comes from the server.
	 */
	private void getOrderList(int filter, int start) {
		if (getOrderListRequest == null) {
			getOrderListRequest = BasicMApiRequest.mapiGet(
					"https://app.t.dianping.com/orderlistgn.bin?token="
							+ mContext.accountService().token() + "&filter="
							+ filter + "&start=" + start, CacheType.DISABLED);
			mContext.mapiService().exec(getOrderListRequest, this);
		}
	}

	/**
	 * true means the adapter is in editing mode.
	 * 
	 * @param isEdit
	 *            {@link Boolean}
	 * */
	public void setIsEdit(boolean isEdit) {

		this.isEdit = isEdit;
	}

	/**
	 * true means the adapter is in editing mode.
	 * 
	 * @return isEdit {@link Boolean}
	 * */
	public boolean getIsEdit() {
		return isEdit;
	}

	public void deleteOrders() {
		if (deleteOrdersRequest == null) {
			StringBuffer orderIds = new StringBuffer();// 所有选择了的orderId

			// Needs at least one checkList entry per row in dpList. Collects the IDs of rows whose
			// check value is above 0, each followed by a comma: rows 0 and 2 checked with IDs 11
			// and 13 give "11,13,".
			for (int i = 0; i < dpList.size(); i++) {
				if (checkList.get(i) > 0) {
					orderIds.append(dpList.get(i).getInt("ID")).append(",");
				}
			}
			// An empty list and an empty selection each show a message and send nothing.
			if (dpList.size() <= 0) {
				Toast.makeText(mContext, "没有合适的订单", Toast.LENGTH_SHORT).show();
			} else if (orderIds.length() <= 0) {
				Toast.makeText(mContext, "请至少选择一项", Toast.LENGTH_SHORT).show();
			} else {
				deleteOrdersRequest = BasicMApiRequest.mapiGet(
						"https://app.t.dianping.com/deleteordersgn.bin?token="
								+ mContext.accountService().token()
								+ "&orderids="
								+ orderIds.toString(),
						CacheType.DISABLED);
				// mContext must be a BaseActivity, because the progress dialog is shown through
				// that cast.
				mContext.mapiService().exec(deleteOrdersRequest, this);
				((BaseActivity) mContext).showProgressDialog("请稍候...");
			}
		}
	}

	/**
	 * return check type {@link Integer}
	 * 
	 * @param position
	 * <br>
	 *            {@code position < checkList.size()}
	 * */
	public int getChecked(int position) {
		// Positions outside checkList read as 0, meaning unchecked.
		return position < checkList.size() ? checkList.get(position) : 0;
	}

	/**
	 * Rebuilds checkList with one 0 per current row.
	 */
	public void resetCheckList() {
		checkedSize = 0;
		checkList = new ArrayList<Integer>();
		for (int i = 0; i < dpList.size(); i++) {
			checkList.add(0);
		}
	}

	/**
	 * set check type in the {@code position} postion
	 * @param position
	 * <br>
	 *            {@code poisition < checkList.size()}
	 * @param checked
	 *            <br>
	 *            check type{@link Integer}
	 * */
	public void setChecked(int position, int checked) {
		// Positions beyond checkList are ignored.
		if (position < checkList.size()) {
			checkList.set(position, checked);
		}
	}


	@Override
	public boolean isEnabled(int position) {
		// Outside edit mode every row is enabled, status rows included. In edit mode an order row
		// is enabled only if its "CanDelete" is true, while the trailing status row stays enabled.
		return !isEdit ? true : ((position < dpList.size() ? dpList.get(
				position).getBoolean("CanDelete") : true));
	}

	/**
	 * return checked size.
	 * 
	 * @return checkSize{@link Integer}
	 * */
	public int getCheckedSize() {
		return checkedSize;
	}

	/**
	 * set checked size.
	 * 
	 * @param size {@link Integer}
	 * */
	public void setCheckedSize(int size) {
		this.checkedSize = size;
	}

	@Override
	public View getDPItemView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	protected String emptyMessage() {
		// A fixed message replaces the server's EmptyMsg in the empty row.
		return "目前没有符合条件的订单";
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int progress, int max) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		if (req == getOrderListRequest) {
			// errorMsg is cleared before appendList, so the page shows without an error row.
			if (resp.result() instanceof DPObject) {
				errorMsg = null;
				appendList((DPObject) resp.result(), errorMsg);
				DPObject[] dpResultList = ((DPObject) resp.result())
						.getArray("List");
				// One unchecked entry per order in the page keeps checkList aligned with dpList.
				for (int i = 0; i < dpResultList.length; i++) {
					checkList.add(0);
				}
			} else {
				errorMsg = resp.message().content();
				// A non-DPObject result shows the server message as the error row and leaves the
				// rows unchanged.
				appendList(null, errorMsg);
			}

			// Cleared after handling, so the next loadNextData can send a request.
			getOrderListRequest = null;
		} else if (req == deleteOrdersRequest) {
			((BaseActivity) mContext).dismissDialog();
			Toast.makeText(mContext, "订单已删除", Toast.LENGTH_SHORT).show();
			deleteOrdersRequest = null;
			// When the context is an OrderListActivity, that activity leaves edit mode.
			if (mContext instanceof OrderListActivity) {
				((OrderListActivity) mContext).setIsEdit(false);
			}
			// reset empties the rows, and the loading row then drawn loads the list again from
			// offset 0.
			reset();
			onOrderDeleted(true);

		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (req == getOrderListRequest) {
			errorMsg = resp.message().content();
			appendList(null, errorMsg);
			notifyDataSetChanged();

			getOrderListRequest = null;
		} else if (req == deleteOrdersRequest) {
			((BaseActivity) mContext).dismissDialog();
			// A failed delete keeps the rows and checks as they were and shows the server message.
			Toast.makeText(mContext, resp.message().content(), Toast.LENGTH_SHORT)
					.show();
			deleteOrdersRequest = null;
			onOrderDeleted(false);
		}
	}

	@Override
	public void loadNextData() {
		// After a pull-to-refresh the old rows are still in dpList, so the start is 0. Otherwise
		// the start is the number of rows held, so 20 rows loaded gives start=20.
		if (isPullToRefresh) {
			getOrderList(filter, 0);
		} else {
			getOrderList(filter, dpList.size());
		}
	}
	
	/**
	 * Empty hook called after each delete attempt with whether it succeeded; subclasses override
	 * it.
	 */
	public void onOrderDeleted(boolean success) {
		
	}

}

/*
 * Pages reviews from the MApi service into a list. When the first page carries an owner review by
 * a different user than the first listed review, that owner review is pinned at the top.
 * loadNewPage asks the subclass for a request at nextStartIndex and sends it with this adapter as
 * handler. onRequestFinish passes the result to appendReviews, which accepts a page only when its
 * StartIndex fits the rows already held. A trailing loading row starts the next page when drawn, a
 * failure turns it into an error row with a retry, and expands keeps the IDs of expanded reviews.
 */
package com.dianping.t.adapter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.t.widget.ReviewListItem;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class ReviewListAdapter extends BasicAdapter implements
		MApiRequestHandler {

	/**
	 * Passed unchanged to each ReviewListItem in getView.
	 */
	private int userId = 0;
	protected String emptyMsg;
	protected ArrayList<DPObject> dpReviews = new ArrayList<DPObject>();
	protected HashMap<Integer, DPObject> relativeShop = new HashMap<Integer, DPObject>();
	protected int nextStartIndex;
	protected boolean isEnd;
	/**
	 * Stays -1 until the first page arrives, and reset sets it back to -1.
	 */
	protected int recordCount = -1;
	/**
	 * Non-null while a page request is in flight; loadNewPage starts no second request until the
	 * finish or failure callback clears it.
	 */
	protected MApiRequest req;
	protected MApiService mapi;
	/**
	 * Review IDs shown expanded, oldest first, so the oldest is dropped once the list grows past
	 * its cap.
	 */
	protected LinkedList<Integer> expands = new LinkedList<Integer>();
	protected DPObject dpOwnerReview;
	protected String errorMsg;

	public ReviewListAdapter(int userId) {
		this.userId = userId;
		mapi = DPApplication.instance().mapiService();
	}

	public void onRestoreInstanceState(Bundle state) {
		dpReviews = state.getParcelableArrayList("reviews");
		nextStartIndex = state.getInt("nextStartIndex");
		isEnd = state.getBoolean("isEnd");
		recordCount = state.getInt("recordCount");
		errorMsg = state.getString("error");
		dpOwnerReview = (DPObject) state.getParcelable("ownerReview");
		ArrayList<Integer> exs = state.getIntegerArrayList("expands");
		expands.clear();
		if (exs != null)
			expands.addAll(exs);
		notifyDataSetChanged();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("reviews", dpReviews);
		outState.putInt("nextStartIndex", nextStartIndex);
		outState.putBoolean("isEnd", isEnd);
		outState.putInt("recordCount", recordCount);
		outState.putString("error", errorMsg);
		outState.putParcelable("ownerReview", dpOwnerReview);
		// The key is written only when something is expanded; onRestoreInstanceState then finds
		// null and leaves expands empty.
		if (!expands.isEmpty()) {
			ArrayList<Integer> exs = new ArrayList<Integer>(expands);
			outState.putIntegerArrayList("expands", exs);
		}

	}

	public void onFinish() {
		if (req != null)
			mapi.abort(req, this, true);
		req = null;
	}

	public void reset() {
		onFinish();
		nextStartIndex = 0;
		isEnd = false;
		errorMsg = null;
		// New instances are created rather than cleared, so a list handed out earlier is left
		// untouched.
		dpReviews = new ArrayList<DPObject>();
		recordCount = -1;
		errorMsg = null;
		expands = new LinkedList<Integer>();
		dpOwnerReview = null;
		notifyDataSetChanged();
	}

	public String emptyMsg() {
		return emptyMsg;
	}

	public void appendReviews(DPObject dpReviewList) {
		emptyMsg = dpReviewList.getString("EmptyMsg");
		if (dpReviewList.getArray("List") == null) {
			isEnd = true;
			notifyDataSetChanged();
			return;
		}
		// The owner review is considered only on the first page (StartIndex 0). It is skipped when
		// the first listed review is by the same user, so it is not shown twice.
		if (dpReviewList.getInt("StartIndex") == 0 && dpReviewList.getObject("OwnerReview") != null) {
			if (dpReviewList.getArray("List") != null && dpReviewList.getArray("List").length > 0) {
				if (dpReviewList.getArray("List")[0].getObject("User").getInt("ID") != dpReviewList.getObject("OwnerReview").getObject("User").getInt("ID")) {
					dpOwnerReview = dpReviewList.getObject("OwnerReview");
					dpReviews.add(dpOwnerReview);
				}
			} else {
				dpOwnerReview = dpReviewList.getObject("OwnerReview");
				dpReviews.add(dpOwnerReview);
			}
		}

		// With a pinned owner review, the server's StartIndex is one less than the row count.
		// After pinning, 1 row matches StartIndex 0; after a first page of 10, 11 rows match a
		// next StartIndex of 10.
		if (dpOwnerReview != null && dpReviewList.getInt("StartIndex") == dpReviews.size() - 1) {
			// 加上本人评论
			dpReviews.addAll(Arrays.asList(dpReviewList.getArray("List")));

			isEnd = dpReviewList.getBoolean("IsEnd");
			nextStartIndex = dpReviewList.getInt("NextStartIndex");
			// Adds one so the count includes the pinned owner review.
			recordCount = dpReviewList.getInt("RecordCount") + 1;
			notifyDataSetChanged();
		} else if (dpReviewList.getInt("StartIndex") == nextStartIndex) {
			// 不含本人评论
			dpReviews.addAll(Arrays.asList(dpReviewList.getArray("List")));

			// Without a pinned review, a page is taken only when its StartIndex equals
			// nextStartIndex. A page with any other StartIndex changes nothing except emptyMsg.
			isEnd = dpReviewList.getBoolean("IsEnd");
			nextStartIndex = dpReviewList.getInt("NextStartIndex");
			recordCount = dpReviewList.getInt("RecordCount");
			notifyDataSetChanged();
		}
	}

	public void setError(String msg) {
		this.errorMsg = msg;
		notifyDataSetChanged();
	}

	public void setExpand(DPObject dpRreview) {
		Integer id = dpRreview.getInt("ID");
		// Toggles the ID: a present ID is removed. Otherwise it is added, first dropping the
		// oldest when more than 16 are stored, so at most 17 IDs are kept.
		if (!expands.remove(id)) {
			if (expands.size() > 16)
				expands.removeFirst();
			expands.addLast(id);
		}
		notifyDataSetChanged();
	}

	public abstract MApiRequest createRequest(int startIndex);

	public boolean loadNewPage() {
		// Starts a page only when more remain and none is in flight, and returns whether a request
		// was sent. Clearing errorMsg first turns the error row back into a loading row.
		if (!isEnd && req == null) {
			errorMsg = null;
			req = createRequest(nextStartIndex);
			mapi.exec(req, this);
			notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getCount() {
		// There is no empty row here: once isEnd is true only reviews are counted, so a finished
		// empty list shows nothing.
		return isEnd ? dpReviews.size() : dpReviews.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return (position < dpReviews.size() ? dpReviews.get(position)
				: (errorMsg == null ? LOADING
						: ERROR));
	}

	public long getItemId(int position) {
		Object obj = getItem(position);
		// Reviews use their "ID", so ids stay stable across pages; the loading row uses -position
		// and any other row uses Integer.MIN_VALUE.
		return (obj instanceof DPObject && ((DPObject) obj).isClass("Review")) ? ((DPObject) obj)
				.getInt("ID") : (obj == LOADING ? -position : Integer.MIN_VALUE);
	}

	public int getItemViewType(int position) {
		Object obj = getItem(position);
		return (obj instanceof DPObject && ((DPObject) obj).isClass("Review")) ? 0
				: (obj == LOADING ? 1 : 2);
	}

	public abstract ReviewListItem createItemView(View convertView,
			ViewGroup parent);

	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		View view = null;
		if (obj instanceof DPObject && ((DPObject) obj).isClass("Review")) {
			DPObject review = (DPObject) obj;
			ReviewListItem item = createItemView(convertView, parent);
			view = item;
			boolean expand = expands.contains(review.getInt("ID"));
			item.setReview(review, expand, getRelativeShop(review
					.getInt("ShopID")), userId, latitude(), logitude());
		} else if (obj == LOADING) {
			// getItem returns LOADING only when errorMsg is null, so drawing this row always asks
			// loadNewPage for the next page.
			if (errorMsg == null)
				loadNewPage();
			view = getLoadingView(parent, convertView);
		} else {
			view = getFailedView(errorMsg, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// loadNewPage clears the error before sending, so the row turns back into a
					// loading row.
					loadNewPage();
				}
			}, parent, convertView);
		}
		return view;
	}

	/**
	 * The coordinates default to 0 for every item; subclasses override both methods to supply a
	 * location.
	 */
	public double latitude() {
		return 0;
	}

	public double logitude() {
		return 0;
	}

	public DPObject getRelativeShop(int shopId) {
		// Returns null when no shop is stored for the ID.
		return relativeShop.get(shopId);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int progress, int max) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		DPObject dpReviewList = null;
		try {
			// If reading the result throws, the exception is logged and the trailing row shows an
			// error with a retry.
			dpReviewList = (DPObject) resp.result();
		} catch (Exception e) {
			Log.e("ReviewListAdapter", e.getLocalizedMessage());
			this.req = null;
			setError("您请求的数据不存在");
			return;
		}
		appendReviews(dpReviewList);
		doSomethingWhenFinish(dpReviewList);
		// Cleared after appendReviews, so a loadNewPage reached during the refresh that
		// appendReviews triggers still sees a request in flight and returns false.
		this.req = null;
	}

	/**
	 * called when onRequestFinish.subClass can pre-resolve review mode
	 * 
	 * @param dpReviewList
	 *            {@link DPObject} reviews
	 */
	public void doSomethingWhenFinish(DPObject dpReviewList) {

	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Stores the server message so the trailing row shows an error with a retry; clearing req
		// lets that retry send a new request.
		setError(resp.message().content());
		this.req = null;
	}

}

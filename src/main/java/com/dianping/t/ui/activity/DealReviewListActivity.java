/*
 * Shows a paged list of reviews for the deal whose id arrives in the launching intent. The adapter
 * puts a footer row after the reviews, showing loading or an error. Drawing the loading footer
 * requests the next page, starting after the reviews already held. Request callbacks clear the
 * pending request and pass either the page or the error message to the adapter. Tapping a review
 * toggles its expanded state, which the adapter tracks by review ID.
 */
package com.dianping.t.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.widget.DealReviewListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class DealReviewListActivity extends BaseNovaListActivity implements MApiRequestHandler, AdapterView.OnItemClickListener {

	private String dealid;
	private Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dealid = getIntent().getStringExtra("dealid");
		// Without a deal id there is nothing to query, so the activity closes instead of building
		// the list.
		if (TextUtils.isEmpty(dealid)) {
			finish();
		} else {
			setEmptyMsg("暂无评价", false);
			listView.setFastScrollEnabled(true);
			listView.setOnItemClickListener(this);
			listView.setDivider(null);
			listView.setSelector(new ColorDrawable(0));
			adapter = new Adapter();
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);

		if (isDPObjectof(object, "Review")) {
			adapter.setExpand((DPObject) object);
		}
	}

	private ArrayList<DPObject> dpReviewList = new ArrayList<DPObject>();
	private MApiRequest reviewListRequest;

	public void loadReviewList() {
		// A non-null request means one is in flight, so repeated calls from getView add no
		// duplicate request.
		if (reviewListRequest == null) {
			// The start offset is the number of reviews already loaded; with 20 held, the next
			// page asks for start=20.
			reviewListRequest = BasicMApiRequest.mapiGet("http://app.deals.example/dealreviewlistgn.bin?dealid=" + dealid + "&start="
					+ dpReviewList.size() + "&cityid=" + city().id(), CacheType.DISABLED);
			mapiService().exec(reviewListRequest, this);
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		Object result = resp.result();
		// Passing a null error clears any earlier error message, so the footer goes back to
		// loading or disappears.
		if (isDPObjectof(result)) {
			reviewListRequest = null;
			adapter.append((DPObject) result, null);
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Clearing the request lets the retry button on the error row start a new one.
		reviewListRequest = null;
		adapter.append(null, resp.message().content());
	}

	class Adapter extends BasicAdapter {
		protected LinkedList<Integer> expands = new LinkedList<Integer>();

		public void setExpand(DPObject dpRreview) {
			Integer id = dpRreview.getInt("ID");

			// remove returns true when the ID was already expanded, so a second tap collapses the
			// review.
			if (!expands.remove(id)) {
				// Once more than 16 IDs are held, the oldest is dropped before adding, so at most
				// 17 reviews stay expanded.
				if (expands.size() > 16) {
					expands.removeFirst();
				}
				expands.addLast(id);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One extra footer row is kept unless the last page arrived with no error; 10 reviews
			// and not at the end gives 11 rows.
			return isEnd && TextUtils.isEmpty(errorMessage) ? dpReviewList.size() : dpReviewList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < dpReviewList.size() ? dpReviewList.get(position) : !TextUtils.isEmpty(errorMessage) ? ERROR : LOADING;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);

			// Types 0, 1 and 2 are review, error and loading, matching the three types from
			// getViewTypeCount.
			return isDPObjectof(object, "Review") ? 0 : !TextUtils.isEmpty(errorMessage) ? 1 : 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			Object object = getItem(position);
			if (isDPObjectof(object, "Review")) {
				DPObject review = (DPObject) object;
				// Only a recycled review row can be reused; footer views are never cast here.
				DealReviewListItem item = (DealReviewListItem) (convertView instanceof DealReviewListItem ? convertView : null);
				if (item == null) {
					item = (DealReviewListItem) LayoutInflater.from(DealReviewListActivity.this).inflate(com.dianping.t.R.layout.deal_review_list_item,
							parent, false);
				}
				boolean expand = expands.contains(review.getInt("ID"));
				item.setReview(review, expand);
				itemView = item;
			} else if (object == LOADING) {
				// Drawing the loading footer is what fetches the next page as the user scrolls to
				// the end.
				loadReviewList();
				itemView = getLoadingView(parent, convertView);
			} else if (object == ERROR) {
				itemView = getFailedView(errorMessage, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadReviewList();
					}
				}, parent, convertView);
			}
			return itemView;
		}

		private String errorMessage;
		private boolean isEnd;

		public void append(DPObject reviewlist, String error) {
			if (reviewlist != null) {
				if (reviewlist.getArray("List") != null)
					dpReviewList.addAll(Arrays.asList(reviewlist.getArray("List")));
				// A failed load passes a null list, so isEnd keeps its last value.
				isEnd = reviewlist.getBoolean("IsEnd");
			}
			errorMessage = error;
			notifyDataSetChanged();
		}
	}

}

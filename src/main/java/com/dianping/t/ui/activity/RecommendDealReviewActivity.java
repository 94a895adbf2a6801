/*
 * Lists the deals waiting for a review, page by page through BaseDPAdapter. The adapter calls
 * loadNextData, which sends a request from nextStartIndex only when the request field is null.
 * Replies are matched to that field, and the field is cleared, so only the current request's reply
 * reaches appendList. A reply brings either results or an error message. adapter.reset runs after
 * an account switch or a return from the review screen, so the list is loaded again.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.model.UserProfile;
import com.dianping.t.widget.TuanToReviewItem;

/**
 * 待评价 (dptuan://recommenddealreview): the user's bought deals that wait for a review. A row's
 * button opens the review screen; back from it the list is asked for again, so a reviewed deal
 * leaves it. Logged out, it asks for login first.
 */
public class RecommendDealReviewActivity extends BaseNovaActivity implements MApiRequestHandler {
	/**
	 * Marks the review screen's result. Any result code triggers a reload, including a cancelled
	 * review.
	 */
	private static final int REQUEST_REVIEW = 1;
	private ListView listView;
	private final Adapter adapter = new Adapter();
	private MApiRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);
		// The adapter is set only when logged in, because loadNextData puts the account token in
		// the request.
		if (isLogined()) {
			listView.setAdapter(adapter);
		} else {
			accountService().login(this);
		}
	}

	@Override
	public void onLoginCancel() {
		// Cancelling the login closes this screen, since the list needs an account.
		finish();
		super.onLoginCancel();
	}

	@Override
	public void onAccountSwitched(UserProfile account) {
		// A null account means logged out, so the screen closes. The first login sets the adapter,
		// and a later switch reloads it for the new account.
		if (account == null) {
			finish();
		} else if (listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		} else {
			adapter.reset();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REVIEW) {
			adapter.reset();
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int progress, int max) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Compared by identity, so a reply to a request that is no longer current is dropped.
		if (req == request) {
			request = null;
			adapter.appendList((DPObject) resp.result(), null);
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (req == request) {
			request = null;
			// Falls back to a fixed text when the failed response carries no message.
			adapter.appendList(null, resp.message() == null ? "数据请求错误，请稍候再试" : resp.message().content());
		}
	}

	class Adapter extends BaseDPAdapter {
		@Override
		public View getDPItemView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView only when it is already a review row; otherwise a new row is
			// inflated.
			TuanToReviewItem item = convertView instanceof TuanToReviewItem ? (TuanToReviewItem) convertView
					: (TuanToReviewItem) getLayoutInflater().inflate(R.layout.tuan_to_review_item, parent, false);
			final DPObject toReview = (DPObject) getItem(position);
			item.showItem(toReview);
			item.setOnButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecommendDealReviewActivity.this, TuanAddReviewActivity.class);
					// Passes the deal's RateId as "rateid" and waits for the result under
					// REQUEST_REVIEW, so returning reloads the list.
					startActivityForResult(intent.putExtra("rateid", toReview.getInt("RateId")), REQUEST_REVIEW);
				}
			});
			return item;
		}

		@Override
		public void loadNextData() {
			// Skips the call while a page request is outstanding, so the same page is not asked
			// for twice.
			if (request == null) {
				request = BasicMApiRequest.mapiGet("https://app.t.example/toreviewlistgn.bin?token=" + accountService().token()
						+ "&start=" + nextStartIndex, CacheType.DISABLED);
				mapiService().exec(request, RecommendDealReviewActivity.this);
			}
		}

		@Override
		protected String emptyMessage() {
			return "暂无待评价的团购";
		}
	}
}

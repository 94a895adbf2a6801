/*
 * Shows the user's group-buy coupons in three pull-to-refresh tabs (unused, used, expired), each
 * backed by an inner Adapter that pages coupons through CouponListApiHelper using its own bit flag
 * as the filter. setupView builds the tabs once the fragment is added; later calls to setupView,
 * onLogin and setCurrentTab instead reset the adapters chosen by an OR-ed flag mask. The fragment
 * and the unused adapter share dpBatchTicket: onCreate loads it from BatchTicketHelper's cache and
 * checks it with the server, which may clear it, and onActivityResult replaces it from the batch
 * screen. While it is set and the unused tab has coupons, that adapter shows it as an extra first
 * row. The title button that opens the batch screen shows only on the first tab and only when the
 * config flag allows it.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.ui.business.BatchTicketHelper;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.BatchTicketInfo;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.Date;

/***
 * 团购券列表界面
 */

public class CouponListFragment extends TuanTradeFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Powers of two, so several tabs can be OR-ed into one mask for refreshTabContent, e.g. 1|2|4
	 * = 7 means all three; each Adapter also sends its single flag as the list filter.
	 */
	private static final int COUPON_FILTER_UNUSED = 1;
	private static final int COUPON_FILTER_USED = 2;
	private static final int COUPON_FILTER_EXPIRED = 4;
	private Adapter unusedAdapter;
	private Adapter usedAdapter;
	private Adapter expiredAdapter;
	private PullToRefreshListView unusedListView;
	private PullToRefreshListView usedListView;
	private PullToRefreshListView expiredListView;
	private BatchTicketHelper batchTicketHelper;
	/**
	 * Null means no batch-ticket row is shown in the unused tab.
	 */
	private DPObject dpBatchTicket;
	/**
	 * Read with a default of true, so the batch button stays hidden unless the config root sets
	 * this key to false.
	 */
	private boolean disabledBatchTicket;
	private TextView titleButton;
	/**
	 * Matches the batch screen's result in onActivityResult.
	 */
	public static final int BATCH_TICKET_REQUEST = 63878;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disabledBatchTicket = configService().getRootBoolean("disableBatchTicket", true);
		batchTicketHelper = new BatchTicketHelper(TuanApplication.instance());
		// Runs before setupView has made the adapters, so unusedAdapter is still null here and
		// only the async callback can refresh the list.
		queryBatchTicket();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleButton = (TextView)view.findViewById(R.id.title_button);
		titleButton.setText("批量验券");
		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the batch screen by custom URI; its result returns under
				// BATCH_TICKET_REQUEST.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://mergereceipt"));
				startActivityForResult(intent, BATCH_TICKET_REQUEST);
				statisticsEvent("coupon", "coupon_tobatch", "", 0);
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle("团购券");
	}
	
	/**
	 * Called on every tab change and after every page append, since both the tab and the loaded
	 * data affect the button.
	 */
	private void toggleBatchTicketButtonVisibility() {
		int position = mTabHost.getCurrentTab();
		if (position == 0 && disabledBatchTicket == false) {
			titleButton.setVisibility(View.VISIBLE);
		} else {
			titleButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data replaces the ticket; cancelling keeps the current one.
		if (requestCode == BATCH_TICKET_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			dpBatchTicket = (DPObject)data.getParcelableExtra("batchticket");
			// The ticket row exists only when the unused list has coupons (see getCount), so
			// redrawing is skipped otherwise.
			if (unusedAdapter != null && unusedAdapter.getCouponCount() > 0) {
				// Changing stackFromBottom makes the list request a new layout; setting it true
				// and then false forces one even if it was already false, and leaves it false.
				if (!unusedListView.getRefreshableView().isStackFromBottom()) {
					unusedListView.getRefreshableView().setStackFromBottom(true);
				}
				unusedListView.getRefreshableView().setStackFromBottom(false);
				unusedAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	void setupView() {
		// Guards against building views while detached, when getActivity would return null.
		if (isAdded()) {
			mTabHost.setVisibility(View.VISIBLE);
			// No tab children means the tabs were never built; the first call builds them and
			// later calls only reset the adapters.
			if (mTabHost.getTabWidget().getChildCount() == 0) {
				unusedListView = new PullToRefreshListView(getActivity());
				unusedListView.setOnItemClickListener(this);
				unusedListView.getRefreshableView().setFastScrollEnabled(true);
				unusedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Stamps the pull header with the current date and time, then resets this
						// tab's adapter; appendList later ends the refresh spinner.
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						unusedAdapter.reset();
					}
				});
				unusedAdapter = new Adapter(unusedListView, COUPON_FILTER_UNUSED);
				usedListView = new PullToRefreshListView(getActivity());
				usedListView.setOnItemClickListener(this);
				usedListView.getRefreshableView().setFastScrollEnabled(true);
				usedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						usedAdapter.reset();
					}
				});
				usedAdapter = new Adapter(usedListView, COUPON_FILTER_USED);
				expiredListView = new PullToRefreshListView(getActivity());
				expiredListView.setOnItemClickListener(this);
				expiredListView.getRefreshableView().setFastScrollEnabled(true);
				expiredListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						expiredAdapter.reset();
					}
				});
				expiredAdapter = new Adapter(expiredListView, COUPON_FILTER_EXPIRED);
				// Tab order fixes the positions 0, 1 and 2 that onTabChanged, setCurrentTab and
				// the button toggle rely on.
				addTab("未使用", R.layout.common_tab_indicator, unusedListView, null);
				addTab("已使用", R.layout.common_tab_indicator, usedListView, null);
				addTab("已过期", R.layout.common_tab_indicator, expiredListView, null);
				unusedListView.setAdapter(unusedAdapter);
				usedListView.setAdapter(usedAdapter);
				expiredListView.setAdapter(expiredAdapter);
			} else {
				refreshTabContent(COUPON_FILTER_UNUSED | COUPON_FILTER_USED | COUPON_FILTER_EXPIRED);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
		// Only Coupon rows open the detail screen; the batch-ticket and status rows are ignored,
		// matching isEnabled.
		Object obj = adapterView.getItemAtPosition(position);
		if (isDPObjectof(obj, "Coupon")) {
			DPObject dpobj = (DPObject) obj;
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("dptuan://coupondetail"));
				intent.putExtra("coupon", dpobj);
				startActivity(intent);
				// Statistics test IsUsed before IsExpired, while the row view tests IsExpired
				// first.
				if (dpobj.getBoolean("IsUsed")) {
					statisticsEvent("coupon", "coupon_item_used", "已使用", 0);
				} else if (dpobj.getBoolean("IsExpired")) {
					statisticsEvent("coupon", "coupon_item_expired", "已过期", 0);
				} else {
					statisticsEvent("coupon", "coupon_item_unused", "未使用", 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	void onLogin() {
		// A new login reloads all three tabs, mask 7.
		refreshTabContent(COUPON_FILTER_UNUSED | COUPON_FILTER_USED | COUPON_FILTER_EXPIRED);
	}

	/**
	 * Builds the tabs if they don't exist yet; otherwise resets each adapter whose flag is set,
	 * e.g. mask 2 resets only the used tab and mask 0 resets none.
	 */
	private void refreshTabContent(int tabFlag) {
		if (mTabHost.getTabWidget().getChildCount() == 0) {
			setupView();
		} else {
			if ((tabFlag & COUPON_FILTER_UNUSED) == COUPON_FILTER_UNUSED) {
				unusedAdapter.reset();
			}
			if ((tabFlag & COUPON_FILTER_USED) == COUPON_FILTER_USED) {
				usedAdapter.reset();
			}
			if ((tabFlag & COUPON_FILTER_EXPIRED) == COUPON_FILTER_EXPIRED) {
				expiredAdapter.reset();
			}
		}
	}
	

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		// Logs which tab was chosen by position, then updates the batch button for it.
		int position = mTabHost.getCurrentTab();
		if (position == 0) {
			statisticsEvent("coupon", "coupon_tag", "未使用", 0);
		} else if (position == 1) {
			statisticsEvent("coupon", "coupon_tag", "已使用", 0);
		} else if (position == 2) {
			statisticsEvent("coupon", "coupon_tag", "已过期", 0);
		}
		toggleBatchTicketButtonVisibility();
	}
	
	/**
	 * "unused" and "valid" both select tab 0; null does nothing, and an unknown string keeps the
	 * current tab and passes mask 0, which only has an effect if the tabs still need building.
	 */
	public void setCurrentTab(String f) {
		if (f != null) {
			int tabFlag = 0;
			if ("unused".equals(f) || "valid".equals(f)) {
				mTabHost.setCurrentTab(0);
				tabFlag = COUPON_FILTER_UNUSED;
			} else if ("used".equals(f)) {
				mTabHost.setCurrentTab(1);
				tabFlag = COUPON_FILTER_USED;
			} else if ("expired".equals(f)) {
				mTabHost.setCurrentTab(2);
				tabFlag = COUPON_FILTER_EXPIRED;
			}
			refreshTabContent(tabFlag);
		}
	}
	
	/**
	 * Without a cached ticket it only redraws; with one it asks the server whether the ticket is
	 * still valid and updates the cache from the reply.
	 */
	private void queryBatchTicket() {
		dpBatchTicket = batchTicketHelper.getCacheBatchTicket();
		if (dpBatchTicket == null) {
			if (unusedAdapter != null && unusedAdapter.getCouponCount() > 0) {
				unusedAdapter.notifyDataSetChanged();
			}
		} else {
			// The cache is disabled so the check always reflects the server; the URL carries the
			// account token and the ticket's ID.
			mapiService().exec(
					BasicMApiRequest.mapiGet("https://app.t.example/querybatchticketgn.bin?"
							+ "token=" + accountService().token()
							+ "&batchticketid=" + dpBatchTicket.getInt("BatchTicketID"), CacheType.DISABLED),
					new RequestHandler<MApiRequest, MApiResponse>() {
						@Override
						public void onRequestStart(MApiRequest request) {
						}

						@Override
						public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
						}

						@Override
						public void onRequestFinish(MApiRequest request, MApiResponse response) {
							// Only a SuccessMsg counts: Flag 0 clears the ticket, and the cache is
							// rewritten with the result, possibly null. Other results and failed
							// requests leave the ticket unchanged.
							if (isDPObjectof(response.result(), "SuccessMsg")) {
								if (((DPObject)response.result()).getInt("Flag") == 0) {
									dpBatchTicket = null;
								}
								batchTicketHelper.writeCache(dpBatchTicket);
								if (unusedAdapter != null && unusedAdapter.getCouponCount() > 0) {
									unusedAdapter.notifyDataSetChanged();
								}
							}
						}

						@Override
						public void onRequestFailed(MApiRequest request, MApiResponse response) {
						}
					});
		}
	}
	
	/**
	 * Held in each recycled coupon row's tag so findViewById runs once per inflated row.
	 */
	public static final class CouponViewHolder {
		public TextView leftTimeDescView;
		public TextView leftTimeView;
		public TextView titleView;
		public TextView detailView;
		public TextView expiredTimeView;
		public View leftTimeBackView;
		public View imageframe;
		public NetworkThumbView imageView;
		
		/**
		 * Restores default visibility and blank text, since a recycled row may last have shown a
		 * coupon in a different state.
		 */
		public void reset() {
			imageframe.setVisibility(View.GONE);
			leftTimeBackView.setVisibility(View.GONE);
			leftTimeDescView.setVisibility(View.VISIBLE);
			leftTimeView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			detailView.setVisibility(View.VISIBLE);
			expiredTimeView.setVisibility(View.VISIBLE);
			// clear text
			leftTimeDescView.setText("");
			leftTimeView.setText("");
			titleView.setText("");
			detailView.setText("");
			expiredTimeView.setText("");
		}
	}

	/**
	 * One instance per tab; its filter flag picks which coupons the API returns, and BaseDPAdapter
	 * supplies the list, paging index and status markers.
	 */
	class Adapter extends BaseDPAdapter implements CouponListApiHelper.OnLoadCouponList {

		private PullToRefreshListView listView;
		private int filter;
		private CouponListApiHelper couponListApiHelper;

		public Adapter(PullToRefreshListView mListView, int filter) {
			super();
			this.listView = mListView;
			this.filter = filter;
			couponListApiHelper = new CouponListApiHelper(getActivity());
		}

		/**
		 * Adds one row for the batch ticket only on the unused tab, with at least one coupon and a
		 * ticket present; e.g. 5 coupons give the base count plus 1.
		 */
		@Override
		public int getCount() {
			int count = super.getCount();
			if (dpList.size() > 0 && dpBatchTicket != null && filter == COUPON_FILTER_UNUSED) {
				count += 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// With the ticket row, position 0 is the ticket and positions 1..size map to
			// dpList[position-1], e.g. size 3 maps positions 1–3 to coupons 0–2; later positions
			// go to the base class with the index unchanged.
			if (dpList.size() > 0 && dpBatchTicket != null && filter == COUPON_FILTER_UNUSED) {
				if (position == 0) {
					return dpBatchTicket;
				} else if (position < dpList.size() + 1) {
					return dpList.get(position - 1);
				} else {
					return super.getItem(position);
				}
			}
			return super.getItem(position);
		}

		@Override
		public int getViewTypeCount() {
			// Must cover the five values getItemViewType returns.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			Object obj = getItem(position);
			// ERROR is 0, LOADING 1, EMPTY 2, a Coupon 3 and anything else, such as the batch
			// ticket, 4; separate types keep recycled coupon views away from other rows.
			return obj == ERROR ? 0
					: obj == LOADING ? 1
							: obj == EMPTY ? 2 : isDPObjectof(obj, "Coupon") ? 3
									: 4;
		}

		/**
		 * Only coupon rows are clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			Object obj = getItem(position);
			return isDPObjectof(obj, "Coupon");
		}

		/**
		 * Counts loaded coupons only, excluding the ticket row and status rows.
		 */
		public int getCouponCount() {
			return dpList.size();
		}

		@Override
		public View getDPItemView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object obj = getItem(position);
			// The batch-ticket row is inflated afresh on every call and convertView is not reused.
			if (isDPObjectof(obj, "BatchTicket")) {
				view = (BatchTicketInfo)LayoutInflater.from(getActivity()).inflate(R.layout.batch_ticket_info, parent, false);
				((BatchTicketInfo)view).setBatchTicket((DPObject)obj);
				((BatchTicketInfo)view).setMode(1);
			} else if (isDPObjectof(obj, "Coupon")) {
				CouponViewHolder couponViewHolder;
				// Because coupons have their own view type, a non-null convertView here is a
				// coupon row whose tag holds a CouponViewHolder.
				if (convertView == null) {
					couponViewHolder = new CouponViewHolder();
					view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_list_item, parent, false);
					couponViewHolder.imageframe = view.findViewById(R.id.icon_frame);
					couponViewHolder.imageView = (NetworkThumbView)view.findViewById(android.R.id.icon);
					couponViewHolder.leftTimeBackView = view.findViewById(R.id.left_time_layer);
					couponViewHolder.leftTimeDescView = (TextView) view.findViewById(R.id.left_time_desc);
					couponViewHolder.leftTimeView = (TextView) view.findViewById(R.id.left_time);
					couponViewHolder.titleView = (TextView) view.findViewById(android.R.id.text1);
					couponViewHolder.detailView = (TextView) view.findViewById(android.R.id.text2);
					couponViewHolder.expiredTimeView = (TextView) view.findViewById(R.id.text3);
					view.setTag(couponViewHolder);
				} else {
					view = convertView;
					couponViewHolder = (CouponViewHolder) view.getTag();
				}
				// Clears what the recycled row last showed before binding this coupon.
				couponViewHolder.reset();
				DPObject coupon = (DPObject) obj;
				couponViewHolder.titleView.setText(coupon.getString("Title"));
				Date now = new Date();
				// Whole days to expiry, with 1,000,000 ms added before integer division that
				// truncates toward zero. Example: expiry 2 days minus 10 minutes ahead gives
				// (172,800,000 − 600,000 + 1,000,000) / 86,400,000 = 2. It stays 0 until the
				// expiry is more than 87,400,000 ms past, then turns negative.
				long left = (coupon.getTime("Date") - now.getTime() + 1000000L) / DateUtils.DAY_IN_MILLIS;
				// Expired is checked first, then used, then the countdown; a coupon with neither
				// flag and a negative count is left blank.
				if (coupon.getBoolean("IsExpired")) {
					couponViewHolder.leftTimeBackView.setVisibility(View.VISIBLE);
					couponViewHolder.leftTimeDescView.setVisibility(View.GONE);
					couponViewHolder.leftTimeView.setText("过期");
					couponViewHolder.detailView.setVisibility(View.GONE);
					couponViewHolder.expiredTimeView.setText(FMT.format(new Date(coupon.getTime("Date"))) + "过期");
					couponViewHolder.leftTimeBackView.setBackgroundResource(R.drawable.common_list_icon_calendar_overtime);
				} else if (coupon.getBoolean("IsUsed")) {
					couponViewHolder.leftTimeBackView.setVisibility(View.GONE);
					couponViewHolder.detailView.setVisibility(View.GONE);
					couponViewHolder.expiredTimeView.setText(FMT.format(new Date(coupon.getTime("Date"))));
					// The deal photo shows only when Utils allows images on the current network
					// and the coupon has a RelativeDeal.
					if(Utils.shouldImageInMobileNewwork(getActivity()) && coupon.getObject("RelativeDeal") != null) {
						couponViewHolder.imageframe.setVisibility(View.VISIBLE);
						couponViewHolder.imageView.setImage(coupon.getObject("RelativeDeal").getString("Photo"));
					} else {
						couponViewHolder.imageframe.setVisibility(View.GONE);
					}
				} else if (left >= 0) {
					couponViewHolder.leftTimeBackView.setBackgroundResource(R.drawable.common_list_icon_calendar);
					couponViewHolder.leftTimeBackView.setVisibility(View.VISIBLE);
					couponViewHolder.leftTimeDescView.setVisibility(View.VISIBLE);
					couponViewHolder.leftTimeDescView.setText("剩余");
					couponViewHolder.leftTimeView.setText(left + "");
					// Appends the day unit in a 22-pixel span (dip flag false) after the count.
					SpannableString spannable = new SpannableString("天");
					spannable.setSpan(new AbsoluteSizeSpan(22, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					couponViewHolder.leftTimeView.append(spannable);
					// One code part shows as a balance (member card) or serial number; more parts
					// show parts[0] as the coupon number and parts[1] as the password.
					String[] parts = parseCouponCode(coupon.getObject("Code"));
					if (parts.length == 1) {
						if (coupon.getBoolean("IsMemberCard")) {
							couponViewHolder.detailView.setText("当前余额:");
						} else {
							couponViewHolder.detailView.setText("序列号:");
						}
						spannable = new SpannableString(formateCode(parts[0]));
						spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						couponViewHolder.detailView.append(spannable);
					} else {
						couponViewHolder.detailView.setText("券号:");
						spannable = new SpannableString(formateCode(parts[0]));
						spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						couponViewHolder.detailView.append(spannable);
						couponViewHolder.detailView.append(" 密码:");
						spannable = new SpannableString(formateCode(parts[1]));
						spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						couponViewHolder.detailView.append(spannable);
					}
					couponViewHolder.expiredTimeView.setText(FMT.format(new Date(coupon.getTime("Date"))) + "过期");
				} else {
					// Left below zero on a coupon flagged neither expired nor used: the row is
					// blanked again.
					couponViewHolder.reset();
				}
			}
			return view;
		}

		@Override
		protected String emptyMessage() {
			return "目前没有符合条件的团购券";
		}

		@Override
		public void loadNextData() {
			// Requests the next page from nextStartIndex for this tab's filter; the helper calls
			// back onLoadCouponList, which feeds appendList.
			couponListApiHelper.asyncFetchCouponList(accountService().token(), filter, nextStartIndex, this);
		}

		@Override
		public void appendList(DPObject resultList, String errorMsg) {
			// Ends the pull spinner before appending, then re-checks the batch button against the
			// new data.
			listView.onRefreshComplete();
			super.appendList(resultList, errorMsg);
			toggleBatchTicketButtonVisibility();
		}

		@Override
		public void onLoadCouponList(DPObject result) {
			// Passes the helper's error message with the result so the base class can show an
			// error row.
			appendList(result, couponListApiHelper.errorMsg());
		}
	}
}

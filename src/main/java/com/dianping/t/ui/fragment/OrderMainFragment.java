/*
 * Shows the signed-in user's group-buy coupons and orders as five tabs: unused coupons, used
 * coupons, unpaid orders, paid orders and lottery orders. Each tab is a pull-to-refresh list
 * backed by an inner Adapter that pages its data. Coupon adapters load through CouponListApiHelper
 * callbacks, while order adapters send paged requests themselves and receive the answers as the
 * request handler. A cached batch ticket, shared through a fragment field, is checked again with
 * the server and shown as an extra first row of the unused-coupon list. A broadcast receiver swaps
 * that list's contents with the helper's cached coupons, and the tabs are only built once an
 * account exists.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.fragment.base.TabPagerFragment;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.business.BatchTicketHelper;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.BatchTicketInfo;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class OrderMainFragment extends TabPagerFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = OrderMainFragment.class.getSimpleName();

    /**
     * Coupon filters are bit flags that can be combined; the unused tab passes 1|4 = 5, so it asks
     * for unused and expired coupons together, and the value 5 also marks the one list that may
     * show the batch ticket row.
     */
    private static final int COUPON_FILTER_UNUSED = 1;// 过滤未使用的团购券
    private static final int COUPON_FILTER_USED = 2;// 过滤已使用的团购券
    private static final int COUPON_FILTER_EXPIRED = 4;// 过滤已过期的团购券

    /**
     * Order filters are sent to the server as single values and compared with == in getView, so
     * they are not combined the way the coupon flags are.
     */
    private static final int ORDER_FILTER_UNPAY = 1;// 过滤未付款团购订单
    private static final int ORDER_FILTER_PAID = 2;// 过滤已付款团购订单
    private static final int ORDER_FILTER_LOTTERY = 3;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screen by
     * these values.
     */
    public static final int ORDER_MAIN_REQUEST = 1234;
    public static final int ORDER_UNPAY_REFRESH = 1235;
    public static final int BATCH_TICKET_REQUEST = 1236;

    /**
     * Formats a coupon's "Date" field for display as year, month and day with Chinese unit
     * characters.
     */
    private static final DateFormat FMT = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * One list per tab; the order they are added in setupView fixes the tab indexes used by
     * setCurrentTab, onTabChanged and toggleBatchTicketButtonVisibility.
     */
    private PullToRefreshListView couponUnusedListView;// 未使用团购券
    private PullToRefreshListView couponUsedListView;// 已使用团购券
    private PullToRefreshListView orderUnpayListView;// 未付款团购订单
    private PullToRefreshListView orderPaidListView;// 已付款团购订单
    private PullToRefreshListView orderLotteryListView;// 抽奖单

    /**
     * Adapters stay null until setupView builds the tabs, so code reached before that, such as the
     * receiver and queryBatchTicket, checks couponUnusedAdapter for null first.
     */
    private Adapter couponUnusedAdapter;
    private Adapter couponUsedAdapter;
    private Adapter orderUnpayAdapter;
    private Adapter orderPaidAdapter;
    private Adapter orderLotteryAdapter;
    /**
     * Filled from each order-list response and passed to the order detail screen; all three order
     * adapters write it, so the latest response wins.
     */
    private boolean isShaiDanEnabled;
    // 批次验券相关
    private DPObject dpBatchTicket;
    /**
     * Reads and writes the locally cached batch ticket for queryBatchTicket.
     */
    private BatchTicketHelper batchTicketHelper;
    /**
     * Title-bar button that opens batch ticket checking; shown only on the unused tab when the
     * feature is enabled.
     */
    private TextView titleButton;
    /* 是否关闭批量验券 */
    private boolean disabledBatchTicket;

    /**
     * Set once setupView gets past its guard; refreshTabContent uses it to choose between building
     * the tabs and refreshing them.
     */
    private boolean viewLoad;

    /**
     * When the coupon list changes elsewhere, the unused tab's rows are replaced with the helper's
     * cached list; nothing happens if the tabs are not built yet.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dianping.t.ui.business.CouponList_CHANGE".equals(intent.getAction()) && couponUnusedAdapter != null) {
                CouponListApiHelper helper = new CouponListApiHelper(TuanApplication.instance());
                couponUnusedAdapter.appendCouponsWhenReceiverBroadcast(helper.getCacheCoupons());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config default is true, so batch ticketing stays off unless the config turns it on.
        // The value is read again in onResume and onHiddenChanged to pick up changes.
        disabledBatchTicket = configService().getRootBoolean("disableBatchTicket", true);
        // The helper must exist before queryBatchTicket runs on the next lines, because that
        // method reads its cache straight away.
        batchTicketHelper = new BatchTicketHelper(TuanApplication.instance());
        registerReceiver(receiver, new IntentFilter("com.dianping.t.ui.business.CouponList_CHANGE"));
        queryBatchTicket();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleButton = (TextView) view.findViewById(R.id.title_button);
        titleButton.setText("批量验券");
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The batch screen's result comes back to onActivityResult under
                // BATCH_TICKET_REQUEST, which stores the returned ticket.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://mergereceipt"));
                startActivityForResult(intent, BATCH_TICKET_REQUEST);
                statisticsEvent("order", "order_tobatch", "", 0);
            }
        });
        ((TextView) view.findViewById(android.R.id.title)).setText("订单");
        if (view.findViewById(R.id.left_title_button) != null) {
            view.findViewById(R.id.left_title_button).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Coming back into view re-reads the flag and checks the cached batch ticket again, so
            // a ticket used or cancelled elsewhere is dropped.
            disabledBatchTicket = configService().getRootBoolean("disableBatchTicket", true);
            queryBatchTicket();
        }
    }

    @Override
    public void onResume() {
        // Only updates the flag; the button itself changes on the next tab change or coupon load,
        // the two places that call toggleBatchTicketButtonVisibility.
        disabledBatchTicket = configService().getRootBoolean("disableBatchTicket", true);
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an account the tabs are not built here; onLogin or onAccountSwitched builds them
        // later through setupView.
        if (getAccount() != null) {
            setupView();
        }
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // A launch URI such as a link with tab=paid selects that tab once the view exists.
        Intent intent = getActivity().getIntent();
        Uri data = intent.getData();
        if (data != null) {
            String tab = data.getQueryParameter("tab");
            setCurrentTab(tab);
        }
    }

    /**
     * Maps the query value to the tab index set by the addTab order in setupView. A null or
     * unrecognised value leaves the current tab unchanged.
     */
    public void setCurrentTab(String tab) {
        if (tab != null) {
            // 未使用
            if ("unused".equals(tab)) {
                mTabHost.setCurrentTab(0);
                // 已使用
            } else if ("used".equals(tab)) {
                mTabHost.setCurrentTab(1);
                // 待付款
            } else if ("unpay".equals(tab)) {
                mTabHost.setCurrentTab(2);
                // 已付款
            } else if ("paid".equals(tab)) {
                mTabHost.setCurrentTab(3);
                // 抽奖单
            } else if ("lottery".equals(tab)) {
                mTabHost.setCurrentTab(4);
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        // The index follows the addTab order, so positions 0 to 4 are unused, used, unpaid, paid
        // and lottery. The event is logged and counted, and then the title button's visibility is
        // applied again.
        int position = mTabHost.getCurrentTab();
        if (position == 0) {
            Log.i(TAG, "未使用");
            statisticsEvent("coupon", "coupon_tag", "未使用", 0);
        } else if (position == 1) {
            Log.i(TAG, "已使用");
            statisticsEvent("coupon", "coupon_tag", "已使用", 0);
        } else if (position == 2) {
            Log.i(TAG, "未付款");
            statisticsEvent("order", "order_tag", "未付款", 0);
        } else if (position == 3) {
            Log.i(TAG, "已付款");
            statisticsEvent("order", "order_tag", "已付款", 0);
        } else if (position == 4) {
            Log.i(TAG, "抽奖单");
            statisticsEvent("order", "order_tag", "抽奖单", 0);
        }
        toggleBatchTicketButtonVisibility();
    }

    /**
     * The button is visible only on the unused-coupon tab, and only when the config has not
     * disabled batch tickets. INVISIBLE is used rather than GONE, so the title bar keeps its
     * layout.
     */
    private void toggleBatchTicketButtonVisibility() {
        int position = mTabHost.getCurrentTab();
        if ((position == 0) && !disabledBatchTicket) {
            titleButton.setVisibility(View.VISIBLE);
        } else {
            titleButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccountSwitched(UserProfile newAccount) {
        // 31 is binary 11111, so every one of the five tab bits in refreshTabContent is set. After
        // login the tab content layer is made visible and all lists reload; after logout the layer
        // is made invisible.
        if (isLogined()) {
            // hide layer
            toggleTabContentVisibility(false);
            refreshTabContent(31);
        } else {
            // show layer
            toggleTabContentVisibility(true);
        }
    }

    /**
     * Does nothing before the fragment has a view; true makes the content layer INVISIBLE and
     * false makes it VISIBLE.
     */
    private void toggleTabContentVisibility(boolean hidden) {
        if (getView() != null) {
            getView().findViewById(R.id.tabcontent_layer).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected View onSetContentView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.coupon_tab_pager, container, false);
    }

    private void setupView() {
        // A detached fragment has no activity to build list views with, so the call returns and
        // viewLoad stays false.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        viewLoad = true;
        mTabHost.setVisibility(View.VISIBLE);
        // A tab widget that already has children means the tabs were built earlier, so the else
        // branch only reloads all five lists.
        if (mTabHost.getTabWidget().getChildCount() == 0) {
            // 未使用团购券
            couponUnusedListView = new PullToRefreshListView(getActivity());
            // The listener reads couponUnusedAdapter only when a refresh happens, so it is fine
            // that the adapter is created after the tabs, further down. The same holds for the
            // four lists below.
            couponUnusedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    couponUnusedAdapter.pullToRefresh();
                }
            });
            couponUnusedListView.getRefreshableView().setFastScrollEnabled(true);
            couponUnusedListView.setOnItemClickListener(this);
            couponUnusedListView.getRefreshableView().setDivider(
                    getResources().getDrawable(R.drawable.deal_list_divider_right_inset));

            // 已使用团购券
            couponUsedListView = new PullToRefreshListView(getActivity());
            couponUsedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    couponUsedAdapter.pullToRefresh();
                }
            });
            couponUsedListView.getRefreshableView().setFastScrollEnabled(true);
            couponUsedListView.setOnItemClickListener(this);
            couponUsedListView.getRefreshableView().setDivider(
                    getResources().getDrawable(R.drawable.deal_list_divider_right_inset));

            // 未付款团购订单
            orderUnpayListView = new PullToRefreshListView(getActivity());
            orderUnpayListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    orderUnpayAdapter.pullToRefresh();
                }
            });
            orderUnpayListView.getRefreshableView().setFastScrollEnabled(true);
            orderUnpayListView.setOnItemClickListener(this);
            orderUnpayListView.getRefreshableView().setDivider(
                    getResources().getDrawable(R.drawable.deal_list_divider_right_inset));

            // 已付款团购订单
            orderPaidListView = new PullToRefreshListView(getActivity());
            orderPaidListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    orderPaidAdapter.pullToRefresh();
                }
            });
            orderPaidListView.getRefreshableView().setFastScrollEnabled(true);
            orderPaidListView.setOnItemClickListener(this);
            orderPaidListView.getRefreshableView().setDivider(
                    getResources().getDrawable(R.drawable.deal_list_divider_right_inset));
            // 抽奖单
            orderLotteryListView = new PullToRefreshListView(getActivity());
            orderLotteryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    orderLotteryAdapter.pullToRefresh();
                }
            });
            orderLotteryListView.getRefreshableView().setFastScrollEnabled(true);
            orderLotteryListView.setOnItemClickListener(this);
            orderLotteryListView.getRefreshableView().setDivider(
                    getResources().getDrawable(R.drawable.deal_list_divider_right_inset));

            // Tabs must be added in this order, because several methods use their indexes as fixed
            // positions.
            addTab("未使用", R.layout.common_tab_indicator, couponUnusedListView, null);
            addTab("已使用", R.layout.common_tab_indicator, couponUsedListView, null);
            addTab("待付款", R.layout.common_tab_indicator, orderUnpayListView, null);
            addTab("已付款", R.layout.common_tab_indicator, orderPaidListView, null);
            addTab("抽奖单", R.layout.common_tab_indicator, orderLotteryListView, null);
            // No load is started here. Each new adapter reports a LOADING row, and the first page
            // is requested when getView draws that row.
            couponUnusedAdapter = new Adapter(couponUnusedListView, COUPON_FILTER_UNUSED | COUPON_FILTER_EXPIRED, true);
            couponUnusedListView.setAdapter(couponUnusedAdapter);
            couponUsedAdapter = new Adapter(couponUsedListView, COUPON_FILTER_USED, true);
            couponUsedListView.setAdapter(couponUsedAdapter);
            orderUnpayAdapter = new Adapter(orderUnpayListView, ORDER_FILTER_UNPAY);
            orderUnpayListView.setAdapter(orderUnpayAdapter);
            orderPaidAdapter = new Adapter(orderPaidListView, ORDER_FILTER_PAID);
            orderPaidListView.setAdapter(orderPaidAdapter);
            orderLotteryAdapter = new Adapter(orderLotteryListView, ORDER_FILTER_LOTTERY);
            orderLotteryListView.setAdapter(orderLotteryAdapter);
        } else {
            refreshTabContent(31);
        }
    }

    public void onLogin() {
        setupView();
    }

    /**
     * Each bit picks one list: 1 unused, 2 used, 4 unpaid, 8 paid, 16 lottery. For example, flag 4
     * reloads only the unpaid orders, and 31 reloads all five. Before the tabs exist the call
     * builds them instead, and they then load through their LOADING rows.
     */
    private void refreshTabContent(int tabFlag) {
        if (!viewLoad) {
            setupView();
        } else {
            // 未使用团购券
            if ((tabFlag & 1) == 1) {
                couponUnusedAdapter.pullToRefresh();
            }
            // 已使用团购券
            if ((tabFlag & 2) == 2) {
                couponUsedAdapter.pullToRefresh();
            }

            // 未付款团购订单
            if ((tabFlag & 4) == 4) {
                orderUnpayAdapter.pullToRefresh();
            }
            // 已付款团购订单
            if ((tabFlag & 8) == 8) {
                orderPaidAdapter.pullToRefresh();
            }
            // 抽奖单
            if ((tabFlag & 0x10) == 0x10) {
                orderLotteryAdapter.pullToRefresh();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent is the inner ListView, so it is compared with getRefreshableView() to find out
        // which order tab was tapped. LOADING, EMPTY and ERROR rows are not DPObjects, so taps on
        // them match neither branch and do nothing.
        Object obj = parent.getItemAtPosition(position);
        if (isDPObjectof(obj, "Order")) {
            if (orderUnpayListView.getRefreshableView() == parent) {
                // Unpaid orders open the order screen for a result; a RESULT_OK return reloads the
                // unpaid tab through onActivityResult.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://createorder"));
                intent.putExtra("order", (DPObject) obj);
                startActivityForResult(intent, ORDER_MAIN_REQUEST);
                statisticsEvent("order", "order_item", "未付款", 0);
            } else if (orderPaidListView.getRefreshableView() == parent) {
                // Paid orders carry the order ID in the URI as well as the full object, while
                // lottery orders below pass only the object.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail?" + "orderid="
                        + ((DPObject) obj).getInt("ID")));
                intent.putExtra("order", (DPObject) obj);
                intent.putExtra("isShaiDanEnabled", isShaiDanEnabled);
                startActivity(intent);
                statisticsEvent("order", "order_item", "已付款", 0);
            } else if (orderLotteryListView.getRefreshableView() == parent) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail"));
                intent.putExtra("order", (DPObject) obj);
                intent.putExtra("isShaiDanEnabled", isShaiDanEnabled);
                startActivity(intent);
                statisticsEvent("order", "order_item", "抽奖单", 0);
            }
        } else if (isDPObjectof(obj, "Coupon")) {
            // Coupons from either coupon tab open the same detail screen; the statistics label is
            // chosen from the coupon's IsUsed flag.
            DPObject coupon = (DPObject) obj;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://coupondetail"));
            intent.putExtra("coupon", coupon);
            startActivity(intent);
            if (coupon.getBoolean("IsUsed")) {
                statisticsEvent("order", "order_item", "已使用", 0);
            } else {
                statisticsEvent("order", "order_item", "未使用", 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ORDER_MAIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Flag 4 reloads only the unpaid-order list, since that is the one list the order
                // screen can change.
                refreshTabContent(4);
            }
        } else if (requestCode == BATCH_TICKET_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                dpBatchTicket = data.getParcelableExtra("batchticket");
                // Redraws the unused list only when it already holds coupons, because getCount
                // adds the batch row only when the list has at least one coupon.
                if (couponUnusedAdapter != null && couponUnusedAdapter.getCouponCount() > 0) {
                    // Stack-from-bottom is switched on and then off again before the redraw, so
                    // the list ends up stacking from the top.
                    if (!couponUnusedListView.getRefreshableView().isStackFromBottom()) {
                        couponUnusedListView.getRefreshableView().setStackFromBottom(true);
                    }
                    couponUnusedListView.getRefreshableView().setStackFromBottom(false);
                    couponUnusedAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the cached ticket and, if one exists, asks the server whether it is still valid. With
     * no cached ticket, the redraw removes any batch row that was shown before.
     */
    private void queryBatchTicket() {
        dpBatchTicket = batchTicketHelper.getCacheBatchTicket();
        if (dpBatchTicket == null) {
            if (couponUnusedAdapter != null && couponUnusedAdapter.getCouponCount() > 0) {
                couponUnusedAdapter.notifyDataSetChanged();
            }
        } else {
            // The request runs with caching disabled so the status comes from the server. It
            // carries the account token and the ticket's BatchTicketID.
            mapiService().exec(
                    BasicMApiRequest.mapiGet("https://app.shop.example/querybatchticketgn.bin?token="
                            + accountService().token() + "&batchticketid=" + dpBatchTicket.getInt("BatchTicketID"),
                            CacheType.DISABLED), new RequestHandler<MApiRequest, MApiResponse>() {

                        @Override
                        public void onRequestStart(MApiRequest req) {
                        }

                        @Override
                        public void onRequestProgress(MApiRequest req, int count, int total) {
                        }

                        @Override
                        public void onRequestFinish(MApiRequest request, MApiResponse response) {
                            // A SuccessMsg with Flag 0 drops the ticket. The cache is then
                            // rewritten, with null in that case, so later reads of the cache agree
                            // with what is shown. Any other result, or a failed request, leaves
                            // the field and the cache unchanged.
                            if (isDPObjectof(response.result(), "SuccessMsg")) {
                                if (((DPObject) response.result()).getInt("Flag") == 0) {
                                    dpBatchTicket = null;
                                }
                                batchTicketHelper.writeCache(dpBatchTicket);
                                if (couponUnusedAdapter != null && couponUnusedAdapter.getCouponCount() > 0) {
                                    couponUnusedAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onRequestFailed(MApiRequest req, MApiResponse resp) {
                        }
                    });
        }
    }

    /**
     * Serves one tab. Coupon adapters keep rows in dpCoupons and load through couponListApiHelper,
     * while order adapters keep rows in dpOrders and handle their own requests. After the data
     * rows comes one status row (LOADING, ERROR or EMPTY), and drawing a LOADING row requests the
     * next page.
     */
    class Adapter extends BasicAdapter implements RequestHandler<MApiRequest, MApiResponse>,
            CouponListApiHelper.OnLoadCouponList {

        /**
         * Non-null while an order page request is in flight. loadNewPage checks it to avoid
         * sending a second request.
         */
        private MApiRequest request;
        private ArrayList<DPObject> dpOrders;
        private ArrayList<DPObject> dpCoupons;
        /**
         * True once the server marks the last page; after that no LOADING row is added to the
         * list.
         */
        private boolean isEnd;
        /**
         * A non-empty value turns the status row into an ERROR row with a retry action.
         */
        private String errorMsg;
        private PullToRefreshListView listView;
        private int filter;
        /**
         * Set by pullToRefresh so that the next response replaces the old rows instead of adding
         * to them, and stops the refresh spinner.
         */
        private boolean isPullToRefresh;
        private boolean isCoupon;
        private CouponListApiHelper couponListApiHelper;

        public Adapter(PullToRefreshListView listView, int filter, boolean isCoupon) {
            isEnd = false;
            dpOrders = new ArrayList<DPObject>();
            dpCoupons = new ArrayList<DPObject>();
            this.listView = listView;
            this.filter = filter;
            this.isCoupon = isCoupon;
            if (isCoupon) {
                couponListApiHelper = new CouponListApiHelper(TuanApplication.instance());
            }
        }

        public Adapter(PullToRefreshListView listView, int filter) {
            this(listView, filter, false);
        }

        @Override
        public int getCount() {
            // For coupons, the count is the coupons, plus the batch row (unused filter with a
            // ticket and at least one coupon), plus one status row. The status row appears while
            // more pages remain, or at the end when the list is empty or has an error. Example: 3
            // coupons, a ticket and isEnd false give 3 + 1 + 1 = 5.
            int count = 0;
            if (isCoupon) {
                count += dpCoupons.size();
                if (dpCoupons.size() > 0 && dpBatchTicket != null
                        && filter == (COUPON_FILTER_UNUSED | COUPON_FILTER_EXPIRED)) {
                    count++;
                }

                if (isEnd && dpCoupons.size() == 0 || isEnd && !TextUtils.isEmpty(errorMsg)) {
                    count++;
                } else if (!isEnd) {
                    count++;
                }
            } else {
                // For orders, an ended empty list shows one EMPTY row. An ended list shows exactly
                // its orders, and an unfinished list adds one LOADING or ERROR row, so 10 orders
                // not yet ended give 11.
                if (!(isEnd && dpOrders.size() == 0))
                    count = isEnd ? dpOrders.size() : dpOrders.size() + 1;
                else
                    count = 1;
            }
            return count;
        }

        public int getCouponCount() {
            return isCoupon ? dpCoupons.size() : 0;
        }

        /**
         * True if any coupon is neither used nor expired. It always returns false for order
         * adapters.
         */
        public boolean hasUnusedCoupon() {
            if (isCoupon) {
                for (DPObject coupon : dpCoupons) {
                    if (!coupon.getBoolean("IsUsed") && !coupon.getBoolean("IsExpired")) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public Object getItem(int position) {
            if (isCoupon) {
                if (isEnd && dpCoupons.size() == 0) {
                    return EMPTY;
                } else {
                    // With the batch row present, position 0 is the ticket and positions 1 to size
                    // map to coupons at position - 1. Example: with 3 coupons, position 3 gives
                    // coupon index 2, and position 4 falls through to the status row.
                    if (dpCoupons.size() > 0 && dpBatchTicket != null
                            && filter == (COUPON_FILTER_UNUSED | COUPON_FILTER_EXPIRED)) {
                        if (position == 0) {
                            return dpBatchTicket;
                        }
                        if (position < (dpCoupons.size() + 1)) {
                            return dpCoupons.get(position - 1);
                        }
                    }

                    if (position < dpCoupons.size()) {
                        return dpCoupons.get(position);
                    }
                }
            } else {
                if (isEnd && dpOrders.size() == 0) {
                    return EMPTY;
                } else {
                    if (position < dpOrders.size()) {
                        return dpOrders.get(position);
                    }
                }
            }
            // Any position past the data is the status row: ERROR when a message is stored,
            // otherwise LOADING.
            return TextUtils.isEmpty(errorMsg) ? LOADING : ERROR;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns, which is 0 to 4. EMPTY and ERROR
            // rows share type 4.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            // The type decides which recycled view ListView passes back as convertView, so a
            // coupon row only ever receives another coupon row's view.
            return isDPObjectof(obj, "BatchTicket") ? 0 : isDPObjectof(obj, "Coupon") ? 1 : isDPObjectof(obj, "Order") ? 2 : (obj == LOADING) ? 3 : 4;
        }

        @Override
        public boolean isEnabled(int position) {
            Object obj = getItem(position);
            // The batch ticket row cannot be clicked; every other row type reaches onItemClick.
            return !isDPObjectof(obj, "BatchTicket");
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object obj = getItem(position);
            if (isDPObjectof(obj, "BatchTicket")) {
                // A new batch ticket view is inflated on every call and convertView is not reused.
                BatchTicketInfo batchTicketInfo = (BatchTicketInfo) LayoutInflater.from(getActivity()).inflate(
                        R.layout.batch_ticket_info, parent, false);
                batchTicketInfo.setBatchTicket((DPObject) obj);
                batchTicketInfo.setMode(BatchTicketInfo.MODE_1);
                view = batchTicketInfo;
            } else if (isDPObjectof(obj, "Coupon")) {
                CouponViewHolder holder;
                if (convertView == null) {
                    holder = new CouponViewHolder();
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_list_item, parent, false);
                    holder.imageframe = view.findViewById(R.id.icon_frame);
                    holder.imageView = (NetworkThumbView) view.findViewById(android.R.id.icon);
                    holder.leftTimeBackView = view.findViewById(R.id.left_time_layer);
                    holder.leftTimeDescView = (TextView) view.findViewById(R.id.left_time_desc);
                    holder.leftTimeView = (TextView) view.findViewById(R.id.left_time);
                    holder.titleView = (TextView) view.findViewById(android.R.id.text1);
                    holder.detailView = (TextView) view.findViewById(android.R.id.text2);
                    holder.expiredTimeView = (TextView) view.findViewById(R.id.text3);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (CouponViewHolder) view.getTag();
                }
                // Recycled views still show the previous coupon's visibility and text, so
                // everything is cleared before this coupon is filled in.
                holder.reset();

                DPObject dpCoupon = (DPObject) obj;
                holder.titleView.setText(dpCoupon.getString("Title"));
                Date now = new Date();
                // The 1000000 ms offset is added before dividing by the 86400000 ms in a day.
                // Integer division drops the fraction toward zero: a date 2.5 days ahead gives
                // (216000000 + 1000000) / 86400000 = 2. A date half a day in the past still gives
                // 0, so leftDays >= 0 also holds shortly after the date.
                long timeLeft = dpCoupon.getTime("Date") - now.getTime() + 1000000;
                long leftDays = timeLeft / 86400000;
                // IsExpired is checked before IsUsed, so a coupon flagged both is drawn as
                // expired.
                if (dpCoupon.getBoolean("IsExpired")) {
                    holder.leftTimeBackView.setVisibility(View.VISIBLE);
                    holder.leftTimeDescView.setVisibility(View.GONE);
                    holder.leftTimeView.setText("过期");
                    holder.detailView.setVisibility(View.GONE);
                    holder.expiredTimeView.setText(FMT.format(new Date(dpCoupon.getTime("Date"))) + "过期");
                    holder.leftTimeBackView.setBackgroundResource(R.drawable.common_list_icon_calendar_overtime);
                } else if (dpCoupon.getBoolean("IsUsed")) {
                    holder.leftTimeBackView.setVisibility(View.GONE);
                    holder.detailView.setVisibility(View.GONE);
                    holder.expiredTimeView.setText(FMT.format(new Date(dpCoupon.getTime("Date"))));
                    // The deal photo appears only for used coupons, and only when the Utils
                    // network check allows images and the coupon has a RelativeDeal.
                    if (Utils.shouldImageInMobileNewwork(getActivity())
                            && dpCoupon.getObject("RelativeDeal") != null) {
                        holder.imageframe.setVisibility(View.VISIBLE);
                        holder.imageView.setImage(dpCoupon.getObject("RelativeDeal").getString("Photo"));
                    } else {
                        holder.imageframe.setVisibility(View.GONE);
                    }
                } else if (leftDays >= 0) {
                    holder.leftTimeBackView.setBackgroundResource(R.drawable.common_list_icon_calendar);
                    holder.leftTimeBackView.setVisibility(View.VISIBLE);
                    holder.leftTimeDescView.setVisibility(View.VISIBLE);
                    holder.leftTimeDescView.setText("剩余");
                    holder.leftTimeView.setText(leftDays + "");
                    // The day unit is appended at an absolute size of 22 pixels, since the second
                    // argument false means the size is not in dip; the number before it keeps the
                    // view's normal size.
                    SpannableString tianSpannable = new SpannableString("天");
                    tianSpannable.setSpan(new AbsoluteSizeSpan(22, false), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.leftTimeView.append(tianSpannable);
                    // A one-element result is shown as a serial number alone; a two-element result
                    // is shown as a ticket number followed by a password.
                    String[] codeAndFullCode = parseCouponCode(dpCoupon.getObject("Code"));
                    if (codeAndFullCode.length == 1) {
                        holder.detailView.setText("序列号:");
                        SpannableString codeSpan = new SpannableString(Utils.formateCode(codeAndFullCode[0]));
                        codeSpan.setSpan(
                                new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 0,
                                codeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.detailView.append(codeSpan);
                    } else {
                        holder.detailView.setText("券号:");
                        SpannableString codeSpan = new SpannableString(Utils.formateCode(codeAndFullCode[0]));
                        codeSpan.setSpan(
                                new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 0,
                                codeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.detailView.append(codeSpan);
                        holder.detailView.append(" 密码:");
                        SpannableString passwordSpan = new SpannableString(Utils.formateCode(codeAndFullCode[1]));
                        passwordSpan.setSpan(new ForegroundColorSpan(getResources()
                                .getColor(R.color.light_orange)), 0, passwordSpan.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.detailView.append(passwordSpan);
                    }

                    holder.expiredTimeView.setText(FMT.format(new Date(dpCoupon.getTime("Date"))) + "过期");
                } else {
                    // A coupon that is neither expired nor used, but whose leftDays is negative,
                    // is left as the blank reset row.
                    holder.reset();
                }
            } else if (isDPObjectof(obj, "Order")) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.order_list_item, parent, false);
                    holder.imageframe = view.findViewById(R.id.icon_frame);
                    holder.imageView = (NetworkThumbView) view.findViewById(android.R.id.icon);
                    holder.titleView = (TextView) view.findViewById(android.R.id.title);
                    holder.priceView = (TextView) view.findViewById(R.id.price);
                    holder.statusView = (TextView) view.findViewById(R.id.status);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                holder.reset();

                DPObject dpOrder = (DPObject) obj;

                // Order thumbnails follow the same Utils network check that coupon rows use.
                if (Utils.shouldImageInMobileNewwork(getActivity())) {
                    holder.imageframe.setVisibility(View.VISIBLE);
                    holder.imageView.setImage(dpOrder.getString("Photo"));
                } else {
                    holder.imageframe.setVisibility(View.GONE);
                }

                holder.titleView.setText(dpOrder.getString("Title"));
                holder.priceView.setText("￥" + dpOrder.getString("TotalPrice"));
                String statusMemo = dpOrder.getString("StatusMemo");
                DPObject deal = dpOrder.getObject("RelativeDeal");
                // Each adapter has one fixed filter and ListView only recycles rows within its own
                // list, so colours set here carry over correctly even though reset() does not
                // clear them.
                if (filter == ORDER_FILTER_UNPAY) {
                    if (deal != null) {
                        // Status bit 4 is tested before bit 2, so a deal with both bits set shows
                        // the first label. With no RelativeDeal, the status stays empty from
                        // reset().
                        if ((deal.getInt("Status") & 4) != 0) {
                            holder.statusView.setText("已结束");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else if ((deal.getInt("Status") & 2) != 0) {
                            holder.statusView.setText("已卖光");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else {
                            holder.statusView.setText(statusMemo == null ? "等待付款" : statusMemo);
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_orange));
                        }
                    }
                } else if (filter == ORDER_FILTER_PAID) {
                    holder.statusView.setText(statusMemo == null ? "交易成功" : statusMemo);
                    holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                } else if (filter == ORDER_FILTER_LOTTERY) {
                    // For lottery orders the price view shows the order's lottery numbers instead:
                    // the ID of each Extra entry, joined with commas.
                    holder.priceView.setTextColor(getResources().getColor(R.color.light_gray));
                    ArrayList<String> lotteryNumbers = new ArrayList<String>();
                    if (dpOrder.getArray("Extra") != null) {
                        for (DPObject dp : dpOrder.getArray("Extra")) {
                            lotteryNumbers.add(dp.getString("ID"));
                        }
                    }
                    holder.priceView.setText(CollectionUtils.list2Str(lotteryNumbers, ","));
                    if (deal != null) {
                        if ((deal.getInt("Status") & 4) != 0) {
                            holder.statusView.setText("已结束");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else {
                            holder.statusView.setText("正在进行");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_orange));
                        }
                    }
                }
            } else if (obj == LOADING) {
                // Drawing the LOADING row is what starts the next page load, both the first load
                // and each later page. No load starts while an error is stored.
                if (errorMsg == null) {
                    loadNewPage();
                }
                view = getLoadingView(parent, convertView);
            } else if (obj == EMPTY) {
                view = getEmptyView((isCoupon ? "目前没有符合条件的团购券" : "目前没有符合条件的订单"), parent, convertView);
            } else {
                // The retry button calls loadNewPage again; the stored error is replaced when the
                // next response is appended.
                view = getFailedView(errorMsg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadNewPage();
                    }
                }, parent, convertView);
            }
            return view;
        }

        /**
         * Always returns one or two elements. Null or a missing Name gives {""}, and any Type
         * other than 3 gives the whole Name. For Type 3 the Name is split at the first '*':
         * "1234*5678" gives {"1234","5678"}, "1234*" gives {"1234"}, and a Name with no '*' gives
         * the whole Name.
         */
        private String[] parseCouponCode(DPObject codeAndPassword) {
            if (codeAndPassword == null || codeAndPassword.getString("Name") == null) {
                return new String[] { "" };
            }
            int type = codeAndPassword.getInt("Type");
            String fullcode = codeAndPassword.getString("Name");
            if (type != 3) {
                return new String[] { fullcode };
            } else
            // 券号+密码
            {
                int index = fullcode.indexOf("*");
                if (index > -1) {
                    String code = fullcode.substring(0, index);
                    // password still starts with the '*' here; the length check makes sure
                    // something follows it before substring(1) removes it.
                    String password = fullcode.substring(index, fullcode.length());
                    if (password.length() > 1) {
                        return new String[] { code, password.substring(1) };
                    }
                    return new String[] { code };
                }
                return new String[] { fullcode };
            }
        }

        private TextView getEmptyView(String emptyMsg, ViewGroup parent, View convertView) {
            TextView view = null;
            // convertView is reused only when it is tagged EMPTY; any other view is replaced with
            // a newly inflated one.
            if (convertView == null) {
                view = null;
            } else if (convertView.getTag() == EMPTY) {
                view = (TextView) convertView;
            } else {
                view = null;
            }
            if (view == null) {
                view = (TextView) LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.simple_list_item_18, parent, false);
                view.setTag(ERROR);
                Drawable d = parent.getResources().getDrawable(R.drawable.speaker);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set here from its intrinsic size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                view.setCompoundDrawablePadding(8);
                view.setCompoundDrawables(d, null, null, null);
                // LinkMovementMethod makes any links in the message text respond to taps.
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }
            view.setText(emptyMsg);
            return view;
        }

        public void appendOrders(DPObject dpOrderList, String errorMsg) {
            // A pending pull-to-refresh drops the old rows before the new page is added. If the
            // refresh failed, this leaves the list empty with only the status row.
            if (isPullToRefresh) {
                isPullToRefresh = false;
                dpOrders.clear();
                listView.onRefreshComplete();
            }
            // A null list, which failed requests pass, keeps the existing rows and isEnd and only
            // updates the error.
            if (dpOrderList != null) {
                dpOrders.addAll(Arrays.asList(dpOrderList.getArray("List")));
                isEnd = dpOrderList.getBoolean("IsEnd");
            }
            this.errorMsg = errorMsg;
            notifyDataSetChanged();
        }

        public void appendCoupons(DPObject dpCouponList, String errorMsg) {
            if (isPullToRefresh) {
                isPullToRefresh = false;
                dpCoupons.clear();
                listView.onRefreshComplete();
            }
            if (dpCouponList != null) {
                dpCoupons.addAll(Arrays.asList(dpCouponList.getArray("List")));
                isEnd = dpCouponList.getBoolean("IsEnd");
            }
            this.errorMsg = errorMsg;
            notifyDataSetChanged();
            // Coupon loads also apply the title button's visibility again, so a config change read
            // in onResume shows up after a coupon reload.
            toggleBatchTicketButtonVisibility();
        }

        /**
         * Replaces every row with the broadcast's list and clears any error. It does not change
         * isPullToRefresh, so a refresh still in flight will clear and reload the rows again when
         * it finishes. A null list is ignored.
         */
        public void appendCouponsWhenReceiverBroadcast(DPObject dpCouponList) {
            if (dpCouponList != null) {
                dpCoupons.clear();
                dpCoupons.addAll(Arrays.asList(dpCouponList.getArray("List")));
                isEnd = dpCouponList.getBoolean("IsEnd");
                errorMsg = null;
                notifyDataSetChanged();
            }
        }

        public void loadNewPage() {
            if (isCoupon) {
                // The current coupon count is the paging offset, so with 20 coupons loaded the
                // next page starts at 20. The answer arrives in onLoadCouponList.
                couponListApiHelper.asyncFetchCouponList(accountService().token(), filter, dpCoupons.size(), this);
            } else {
                // Does nothing after the last page, or while a page is already in flight;
                // onRequestFinish and onRequestFailed clear request again.
                if (!isEnd && request == null) {
                    request = BasicMApiRequest.mapiGet("https://app.shop.example/orderlistgn.bin?token="
                            + accountService().token() + "&filter=" + filter + "&start=" + dpOrders.size(),
                            CacheType.DISABLED);
                    mapiService().exec(request, this);
                    // the token is left out of the recorded page
                    recordPageView("http://app.shop.example/orderlistgn.bin?filter=" + filter + "&start="
                            + dpOrders.size());
                }
            }
        }

        public void pullToRefresh() {
            // Every tab's refresh also re-checks the batch ticket, so refreshTabContent(31) sends
            // that check once for each of the five tabs.
            isPullToRefresh = true;
            isEnd = false;
            errorMsg = null;
            queryBatchTicket();
            if (isCoupon) {
                couponListApiHelper.asyncFetchCouponList(accountService().token(), filter, 0, this);
            } else {
                isEnd = false;
                // Any page already in flight is aborted, so its late response cannot be added to
                // the reloaded list; the new request then starts again from offset 0.
                if (request != null) {
                    mapiService().abort(request, null, true);
                    request = null;
                }
                request = BasicMApiRequest.mapiGet("https://app.shop.example/orderlistgn.bin?token="
                        + accountService().token() + "&filter=" + filter + "&start=" + 0, CacheType.DISABLED);
                mapiService().exec(request, this);
                // the token is left out of the recorded page
                recordPageView("http://app.shop.example/orderlistgn.bin?filter=" + filter + "&start=" + 0);
            }
        }

        public void onRequestStart(MApiRequest req) {
        }

        public void onRequestProgress(MApiRequest req, int i, int j) {
        }

        public void onRequestFinish(MApiRequest req, MApiResponse response) {
            // Cleared first so the next LOADING row can start another page. A result that is not a
            // DPObject changes nothing else.
            request = null;
            Object obj = response.result();
            if (obj instanceof DPObject) {
                DPObject dpOrderList = null;
                try {
                    dpOrderList = (DPObject) obj;
                    errorMsg = null;
                    // IsShaiDanEnabled is copied into the fragment field for later order-detail
                    // intents; a failure while reading is turned into the row's error message.
                    isShaiDanEnabled = dpOrderList.getBoolean("IsShaiDanEnabled");
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    errorMsg = e.getLocalizedMessage();
                }
                appendOrders(dpOrderList, errorMsg);
            }
        }

        public void onRequestFailed(MApiRequest req, MApiResponse response) {
            request = null;
            // A failure without a message appends nothing; request is already null, so redrawing
            // the LOADING row can request the page again.
            if (response.message() != null) {
                appendOrders(null, response.message().content());
            }
        }

        @Override
        public void onLoadCouponList(DPObject list) {
            // The helper's errorMsg is passed along with the list, so a failed coupon load shows
            // an ERROR row.
            appendCoupons(list, couponListApiHelper.errorMsg());
        }
    }

    /**
     * Holds the views of one coupon row so that recycled rows skip the findViewById lookups.
     */
    public static final class CouponViewHolder {
        public View imageframe;
        public NetworkThumbView imageView;
        public View leftTimeBackView;
        public TextView leftTimeDescView;
        public TextView leftTimeView;
        public TextView titleView;
        public TextView detailView;
        public TextView expiredTimeView;

        /**
         * Puts the row back to its default state: image frame and day badge hidden, other views
         * visible and all text cleared. Backgrounds and colours are left as they are.
         */
        public void reset() {
            imageframe.setVisibility(View.GONE);
            leftTimeBackView.setVisibility(View.GONE);
            leftTimeDescView.setVisibility(View.VISIBLE);
            leftTimeView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.VISIBLE);
            expiredTimeView.setVisibility(View.VISIBLE);
            leftTimeDescView.setText("");
            leftTimeView.setText("");
            titleView.setText("");
            detailView.setText("");
            expiredTimeView.setText("");
        }
    }

    /**
     * Holds the views of one order row, created in the order branch of getView.
     */
    public static final class ViewHolder {
        public View imageframe;
        public NetworkThumbView imageView;
        public TextView titleView;
        public TextView priceView;
        public TextView statusView;

        /**
         * Hides the image, shows the text views and clears their text; the text colours set in
         * getView are not reset.
         */
        public void reset() {
            imageframe.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
            titleView.setText("");
            priceView.setText("");
            statusView.setText("");
        }
    }
}

/*
 * Shows the user's orders in three tabs (unpaid, paid and lottery), each a pull-to-refresh list
 * with its own Adapter bound to a fixed server filter code. An adapter loads pages through an
 * OrderListTask, which fetches the list for its filter starting at the adapter's current item
 * count and hands the result back through appendList. Tapping an order stores it in
 * dpSelectedOrder and opens a screen chosen by its tab, and a successful result from the unpaid
 * screen removes that order from its list. Login and setCurrentTab reload tabs through
 * refreshTabContent, which takes a bitmask of tabs.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class OrderListFragment extends TuanTradeFragment implements OnItemClickListener {

    /**
     * These filter codes are sent to the server and pick the status layout in Adapter. They differ
     * from the tab bitmask in refreshTabContent: lottery is 3 here but 4 there.
     */
    private static final int ORDER_FILTER_UNPAY = 1;
    private static final int ORDER_FILTER_PAID = 2;
    private static final int ORDER_FILTER_LOTTERY = 3;

    private PullToRefreshListView unpaidListView;
    private PullToRefreshListView paidListView;
    private PullToRefreshListView lotteryListView;

    private BaseDPAdapter unpaidAdapter;
    private BaseDPAdapter paidAdapter;
    private BaseDPAdapter lotteryAdapter;

    /**
     * Taken from the latest list response of any tab and forwarded to the order detail screens.
     */
    private boolean isShaiDanEnabled;
    /**
     * Set on every tap in any tab. onActivityResult removes whatever it holds from the unpaid
     * list.
     */
    private DPObject dpSelectedOrder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("订单");
    }

    @Override
    void setupView() {
        // Returns early when the fragment is not added, since the list views are built from
        // getActivity().
        if (!isAdded())
            return;

        this.mTabHost.setVisibility(View.VISIBLE);
        // Views are built only once, when no tab exists yet. Later calls reload all three tabs,
        // because 7 = 1 | 2 | 4.
        if (this.mTabHost.getTabWidget().getChildCount() == 0) {
            this.unpaidListView = new PullToRefreshListView(getActivity());
            this.unpaidListView.setOnItemClickListener(this);
            this.unpaidListView.getRefreshableView().setFastScrollEnabled(true);
            unpaidListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Stamps the pull header with the current date and time, then resets this
                    // tab's adapter.
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    unpaidAdapter.reset();
                }
            });
            // The refresh listener reads unpaidAdapter only when a refresh happens, so assigning
            // it after the listener is set works.
            this.unpaidAdapter = new Adapter(unpaidListView, ORDER_FILTER_UNPAY);

            this.paidListView = new PullToRefreshListView(getActivity());
            this.paidListView.setOnItemClickListener(this);
            this.paidListView.getRefreshableView().setFastScrollEnabled(true);
            paidListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    paidAdapter.reset();
                }
            });
            this.paidAdapter = new Adapter(paidListView, ORDER_FILTER_PAID);

            this.lotteryListView = new PullToRefreshListView(getActivity());
            this.lotteryListView.setOnItemClickListener(this);
            this.lotteryListView.getRefreshableView().setFastScrollEnabled(true);
            lotteryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    lotteryAdapter.reset();
                }
            });
            this.lotteryAdapter = new Adapter(lotteryListView, ORDER_FILTER_LOTTERY);

            // The order in which tabs are added gives the indices 0, 1 and 2 that onTabChanged and
            // setCurrentTab rely on.
            addTab("待付款", R.layout.common_tab_indicator, this.unpaidListView, null);
            addTab("已付款", R.layout.common_tab_indicator, this.paidListView, null);
            addTab("抽奖单", R.layout.common_tab_indicator, this.lotteryListView, null);
            this.unpaidListView.setAdapter(this.unpaidAdapter);
            this.paidListView.setAdapter(this.paidAdapter);
            this.lotteryListView.setAdapter(this.lotteryAdapter);
        } else {
            this.refreshTabContent(7);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        // Items that are not Order objects are ignored.
        if (isDPObjectof(object, "Order")) {
            this.dpSelectedOrder = (DPObject) object;
            // parent is compared with each wrapper's inner ListView to tell which tab was tapped.
            if (parent == this.unpaidListView.getRefreshableView()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://createorder"));
                intent.putExtra("order", this.dpSelectedOrder);
                // Request code 1 links the unpaid order screen's result to onActivityResult.
                startActivityForResult(intent, 1);
                statisticsEvent("tuan", "tuan_unpaylist_item", "", 0);
            } else if (parent == this.paidListView.getRefreshableView()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail?orderid="
                        + this.dpSelectedOrder.getInt("ID")));
                intent.putExtra("order", this.dpSelectedOrder);
                intent.putExtra("isShaiDanEnabled", this.isShaiDanEnabled);
                startActivity(intent);
                statisticsEvent("tuan", "tuan_paylist_item", "", 0);
            } else if (parent == this.lotteryListView.getRefreshableView()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail"));
                intent.putExtra("order", this.dpSelectedOrder);
                intent.putExtra("isShaiDanEnabled", this.isShaiDanEnabled);
                startActivity(intent);
                statisticsEvent("tuan", "tuan_lotterylist_item", "", 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 1 removes the selected order, and it does so locally
        // without fetching again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            this.unpaidAdapter.remove(this.dpSelectedOrder);
        }
    }

    @Override
    void onLogin() {
        // 7 sets all three tab bits, so every list reloads after login. If the tabs do not exist
        // yet, refreshTabContent calls setupView instead.
        this.refreshTabContent(7);
    }

    // Tab bits: 1 = unpaid, 2 = paid, 4 = lottery
    private void refreshTabContent(int filter) {
        if (this.mTabHost.getTabWidget().getChildCount() == 0) {
            setupView();
        } else {
            // Each bit resets one adapter. For example, 5 resets unpaid and lottery but not paid.
            if ((filter & 1) == 1) {
                this.unpaidAdapter.reset();
            }
            if ((filter & 2) == 2) {
                this.paidAdapter.reset();
            }
            if ((filter & 4) == 4) {
                this.lotteryAdapter.reset();
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
        // Tab indices follow the order in which setupView added the tabs.
        int currentTabId = this.mTabHost.getCurrentTab();
        if (currentTabId == 0) {
            statisticsEvent("order", "order_tag", "待付款", 0);
        } else if (currentTabId == 1) {
            statisticsEvent("order", "order_tag", "已付款", 0);
        } else if (currentTabId == 2) {
            statisticsEvent("order", "order_tag", "抽奖单", 0);
        }
    }

    public void setCurrentTab(String tabString) {
        int filter = 0;
        if (tabString != null) {
            // "upaid" and "unpay" both select the unpaid tab. An unknown string keeps the current
            // tab and leaves filter at 0, which resets nothing once tabs exist. A null string does
            // nothing.
            if ("upaid".equals(tabString) || "unpay".equals(tabString)) {
                this.mTabHost.setCurrentTab(0);
                filter = 1;
            } else if ("paid".equals(tabString)) {
                this.mTabHost.setCurrentTab(1);
                filter = 2;
            } else if ("lottery".equals(tabString)) {
                this.mTabHost.setCurrentTab(2);
                filter = 4;
            }

            this.refreshTabContent(filter);
        }
    }

    /**
     * Each adapter owns one list view and one server filter code, and keeps a reference to its
     * latest fetch task.
     */
    class Adapter extends BaseDPAdapter {
        private PullToRefreshListView listView;
        private int filter;
        private AsyncTask<Integer, Void, DPObject> task;

        public Adapter(PullToRefreshListView listView, int filter) {
            super();
            this.listView = listView;
            this.filter = filter;
        }

        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            Object dpOrder = getItem(position);
            if (isDPObjectof(dpOrder, "Order")) {
                ViewHolder holder;
                // A recycled row reuses the ViewHolder stored in its tag. A new row is inflated
                // and its child views are looked up once.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.order_list_item, parent, false);
                    holder.imageframe = convertView.findViewById(R.id.icon_frame);
                    holder.imageView = (NetworkThumbView) convertView.findViewById(android.R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                    holder.priceView = (TextView) convertView.findViewById(R.id.price);
                    holder.statusView = (TextView) convertView.findViewById(R.id.status);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Clearing the texts and hiding the image frame first stops a recycled row from
                // showing the previous order's data when no branch below sets it. For example, an
                // unpaid order without RelativeDeal leaves the status blank.
                holder.reset();
                DPObject order = (DPObject) dpOrder;
                // The image frame is shown only when Utils.shouldImageInMobileNewwork returns
                // true; otherwise it stays hidden from the reset.
                if (Utils.shouldImageInMobileNewwork(getActivity())) {
                    holder.imageframe.setVisibility(View.VISIBLE);
                    holder.imageView.setImage(order.getString("Photo"));
                } else {
                    holder.imageframe.setVisibility(View.GONE);
                }
                holder.titleView.setText(order.getString("Title"));
                holder.priceView.setText("￥" + order.getString("TotalPrice"));
                final String statusMemo = order.getString("StatusMemo");
                DPObject relativeDeal = order.getObject("RelativeDeal");
                String statusText;
                if (filter == ORDER_FILTER_UNPAY) {
                    if (relativeDeal != null) {
                        // Bit 4 of the deal status is checked before bit 2, so a status with both
                        // bits (6) shows the first label. With neither bit set, the row shows
                        // StatusMemo, or the default text when that is null.
                        if ((relativeDeal.getInt("Status") & 4) != 0) {
                            holder.statusView.setText("已结束");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else if ((relativeDeal.getInt("Status") & 2) != 0) {
                            holder.statusView.setText("已卖光");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else {
                            statusText = statusMemo == null ? "等待付款" : statusMemo;
                            holder.statusView.setText(statusText);
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_orange));
                        }
                    }
                } else if (filter == ORDER_FILTER_PAID) {
                    statusText = statusMemo == null ? "交易成功" : statusMemo;
                    holder.statusView.setText(statusText);
                    holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                } else if (filter == ORDER_FILTER_LOTTERY) {
                    // In the lottery tab the price view shows the order's Extra IDs instead of a
                    // price. They are passed to CollectionUtils.list2Str with a comma separator.
                    holder.priceView.setTextColor(getResources().getColor(R.color.light_gray));
                    ArrayList<String> lotteryIds = new ArrayList<String>();
                    if (order.getArray("Extra") != null) {
                        for (DPObject extra : order.getArray("Extra")) {
                            lotteryIds.add(extra.getString("ID"));
                        }
                    }
                    holder.priceView.setText(CollectionUtils.list2Str(lotteryIds, ","));

                    if (relativeDeal != null) {
                        // Only bit 4 is checked here; any other status shows the in-progress
                        // label.
                        if ((relativeDeal.getInt("Status") & 4) != 0) {
                            holder.statusView.setText("已结束");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_gray));
                        } else {
                            holder.statusView.setText("正在进行");
                            holder.statusView.setTextColor(getResources().getColor(R.color.light_orange));
                        }
                    }

                }

                ret = convertView;
            }
            return ret;
        }

        @Override
        public void loadNextData() {
            // Any earlier fetch is cancelled first, and its onCancelled aborts its network
            // request.
            if (this.task != null) {
                this.task.cancel(true);
            }
            this.task = new OrderListTask(this);
            // The current item count is the start offset, e.g. 20 loaded orders request from index
            // 20.
            this.task.execute(this.filter, this.dpList.size());
        }

        @Override
        public void appendList(DPObject dpResultList, String errorMsg) {
            // Ends the pull-to-refresh animation before the parent adds the items or records the
            // error.
            this.listView.onRefreshComplete();
            super.appendList(dpResultList, errorMsg);
            // A null result from a failed fetch keeps the previous flag.
            if (dpResultList != null)
                isShaiDanEnabled = dpResultList.getBoolean("IsShaiDanEnabled");

        }

        @Override
        protected String emptyMessage() {
            return "目前没有符合条件的订单";
        }

    }

    public static final class ViewHolder {
        public View imageframe;
        public NetworkThumbView imageView;
        public TextView titleView;
        public TextView priceView;
        public TextView statusView;

        public void reset() {
            this.imageframe.setVisibility(View.GONE);
            this.titleView.setVisibility(View.VISIBLE);
            this.priceView.setVisibility(View.VISIBLE);
            this.statusView.setVisibility(View.VISIBLE);

            this.titleView.setText("");
            this.priceView.setText("");
            this.statusView.setText("");
        }
    }

    /**
     * Runs one page fetch through AsyncTask: doInBackground runs off the main thread, and
     * onPostExecute delivers the result and error message to the adapter on the main thread.
     */
    class OrderListTask extends AsyncTask<Integer, Void, DPObject> {
        int filter;
        int startIndex;
        Adapter adapter;
        String errorMsg;
        MApiRequest request;

        OrderListTask(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public DPObject doInBackground(Integer... params) {
            // The params come from loadNextData: the filter code first, then the start index.
            int filter = params[0];
            int startIndex = params[1];
            // execSync blocks, which the worker thread of doInBackground allows. Caching is
            // disabled, so every page comes from the server.
            this.request = BasicMApiRequest.mapiGet("https://app.shop.example/orderlistgn.bin?token=" + accountService().token() + "&filter=" + filter + "&start=" + startIndex, CacheType.DISABLED);
            MApiResponse res = mapiService().execSync(this.request);
            // A result that is not a DPObject counts as a failure, and the response message
            // becomes the error text passed to appendList.
            if (!(res.result() instanceof DPObject)) {
                this.errorMsg = res.message().content();
                return null;
            }

            try {
                DPObject ret = (DPObject) res.result();
                this.errorMsg = null;
                return ret;
            } catch (Exception e) {
                Log.e("MyOrderActivity", e.getLocalizedMessage());
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            // request is set only inside doInBackground, so it is still null if cancellation comes
            // before the request is built.
            if (this.request != null) {
                mapiService().abort(this.request, null, true);
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(DPObject dpResultList) {
            // On failure dpResultList is null and errorMsg holds the message; appendList receives
            // both either way.
            this.adapter.appendList(dpResultList, errorMsg);
        }
    }
}

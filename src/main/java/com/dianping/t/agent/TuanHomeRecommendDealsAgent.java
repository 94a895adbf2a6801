/*
 * Shows the recommended deals section of the tuan home page. On create it restores this city's
 * cached result and, independently, sends a fresh request. A successful response replaces
 * dpRecommendDeals, keeps its QueryID and caches it per city. It also logs a statistics event
 * pairing that QueryID with the request's own UUID. dispatchAgentChanged leads to updateView,
 * which feeds the adapter and adds a title, divider, list and spacer. The adapter appends a
 * trailing "more" row: tapping a deal opens its detail page with the deal attached, and tapping
 * the trailing row opens the deal list.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.loader.MyResources;
import com.dianping.model.City;
import com.dianping.t.R;
import com.dianping.t.ui.business.DPObjectCacheHelper;
import com.dianping.t.ui.fragment.TuanAgentFragment;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.t.widget.TableView;
import com.dianping.util.DPUtils;
import com.dianping.util.device.DeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 首页热荐团单
 */
public class TuanHomeRecommendDealsAgent extends TuanHomeCellAgent implements
        MApiRequestHandler, CityConfig.SwitchListener, TuanCellAgent.OnCellRefreshListener {

    /**
     * Prefix for the cell ids added in updateView; the suffixes 1 to 4 keep the cells apart.
     */
    private static final String CELL_ID = "40Recommend";
    private Adapter dealAdapter;
    private TableView contentView;
    /**
     * Set false when a query starts and true only after a response has been stored.
     */
    boolean dataLoaded = false;

    public TuanHomeRecommendDealsAgent(Object host) {
        super(host);
        // Replaces the inherited res with resources looked up for this class.
        res = MyResources.getResource(TuanHomeRecommendDealsAgent.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDefaultRecommendCells();
        // Sent directly rather than from the cache callback, so the cache restore and the network
        // response may arrive in either order.
        querySuggestDeals();
        getFragment().cityConfig().addListener(this);
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        if (getContext() != null) {
            if (contentView == null) {
                setupView();
            }
            updateView();
        }
    }

    public void setupView() {
        // Inflated against the parent view for layout parameters, but not attached to it.
        contentView = (TableView) res.inflate(getContext(), R.layout.tuan_home_recommend, getParentView(), false);
        contentView.setOnItemClickListener(new TableView.OnItemClickListener() {

            @Override
            public void onItemClick(TableView l, View v, int position, long id) {
                // getView tags each deal row with its DPObject and the trailing row with the
                // string "more", which falls to the else branch.
                if (Utils.isDPObjectof(v.getTag(), "Deal")) {
                    DPObject deal = (DPObject) v.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                    intent.putExtra("deal", deal);
                    getContext().startActivity(intent);
                    ArrayList<NameValuePair> extraData = new ArrayList<NameValuePair>();
                    extraData.add(new BasicNameValuePair("index", String.valueOf(position)));
                    statisticsEvent("tuan", "tuan_home_recdeal", String.valueOf(deal.getInt("ID")),
                            0, extraData);

                } else {
                    getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist")));
                    ArrayList<NameValuePair> extraData = new ArrayList<NameValuePair>();
                    // The "more" row logs the fixed index 999 rather than its position.
                    extraData.add(new BasicNameValuePair("index", "999"));
                    statisticsEvent("tuan", "tuan_home_recdeal", "", 0, extraData);

                }

            }
        });
        dealAdapter = new Adapter();
        contentView.setAdapter(dealAdapter);

    }

    private void updateView() {
        removeAllCells();
        // Cells are removed first and added back only when the result holds deals, so an empty
        // result hides the whole section.
        if (!Utils.isResultListEmpty(dpRecommendDeals)) {
            dealAdapter.setDeals(dpRecommendDeals);
            addTitleCell(CELL_ID + "1", "猜你喜欢");
            addDividerLine(CELL_ID + "2");
            addCell(CELL_ID + "3", contentView);
            addEmptyCell(CELL_ID + "4");
        }
    }

    class Adapter extends BasicAdapter {
        private ArrayList<DPObject> dealList = new ArrayList<DPObject>();

        /**
         * Replaces the previous contents with the "List" array of the given result and refreshes
         * the list.
         */
        public void setDeals(DPObject list) {
            dealList.clear();
            dealList.addAll(Arrays.asList(list.getArray("List")));
            notifyDataSetChanged();
        }

        // one extra trailing item for the "more deals" row
        @Override
        public int getCount() {
            // For example, 3 deals give 4 rows, with deals at positions 0 to 2 and the more row at
            // 3. No deals give 0 rows, so the more row never appears on its own.
            int count = dealList.size();
            return count > 0 ? count + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the trailing position; getView draws the more row whenever the item
            // is not a Deal object.
            return position < dealList.size() ? dealList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (Utils.isDPObjectof(getItem(position), "Deal")) {
                DPObject deal = (DPObject) getItem(position);
                // A new view is inflated for each deal row, so convertView is never reused.
                view = res.inflate(getContext(), "deal_list_item", parent, false);
                view.setTag(deal);
                DealListItem dealListItem = (DealListItem) view;
                // Without a known location, 0.0 is passed for both latitude and longitude.
                if (location() != null) {
                    dealListItem.setDeal(deal, location().latitude(), location().longitude(),
                            Utils.shouldImageInMobileNewwork(getContext()), 1);
                } else {
                    dealListItem.setDeal(deal, 0.0, 0.0,
                            Utils.shouldImageInMobileNewwork(getContext()), 1);
                }
                view.setClickable(true);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.tuan_home_more_deal, parent, false);
                view.setTag("more");
                view.setClickable(true);
            }

            return view;

        }

    }

    private DPObject dpRecommendDeals;
    private MApiRequest suggestDealsRequest;
    private String queryId;
    private String requestId;

    /**
     * The cached result is only displayed; unlike the operation agent, this callback does not send
     * a request.
     */
    private void getDefaultRecommendCells() {
        DPObjectCacheHelper.getInstance(getContext()).getCache("homepagerecommendgn.bin." + cityId(), new DPObjectCacheHelper.OnRestoreCacheListener() {
            @Override
            public void onRestore(DPObject dpObject) {
                if (dpObject != null) {
                    TuanHomeRecommendDealsAgent.this.dpRecommendDeals = dpObject;
                    dispatchAgentChanged(false);
                }
            }
        });
    }

    private void querySuggestDeals() {
        dataLoaded = false;
        // While a request is pending, a call only resets dataLoaded, so a refresh does not restart
        // the pending request.
        if (suggestDealsRequest == null) {
            StringBuilder url = new StringBuilder("https://app.t.example/");
            url.append("homepagerecommendgn.bin").append("?");
            url.append("cityid=").append(cityId());
            url.append("&token=").append(accountService().token());
            // The dpid value comes from preferences, with an empty string as the default.
            String dpid = preferences().getString("dpid", "");
            url.append("&dpid=").append(dpid);
            if (location() != null) {
                url.append("&lat=").append(location().latitude());
                url.append("&lng=").append(location().longitude());
            }
            if (DPUtils.isWIFIConnection(getContext()))
                url.append("&network=").append("wifi");
            else
                url.append("&network=").append("mobile");
            // A new UUID for each request. It is sent in the URL and logged with the QueryID on
            // success, so the two can be matched.
            requestId = UUID.randomUUID().toString();
            url.append("&requestid=").append(requestId);
            List<NameValuePair> header = new ArrayList<NameValuePair>();
            // The header list is a mutable ArrayList so that addWifiInfo can append to it
            // afterwards.
            suggestDealsRequest = new BasicMApiRequest(url.toString(), "GET",
                    null, CacheType.CRITICAL, false, header);
            addWifiInfo(suggestDealsRequest);

            mapiService().exec(suggestDealsRequest, this);
        }
    }

    /**
     * Adds a "wifi" header only when the device reports non-empty wifi information and the request
     * has a header list.
     */
    protected void addWifiInfo(MApiRequest request) {
        String wifis = DeviceUtil.wifiInfo();
        if (!TextUtils.isEmpty(wifis)) {
            NameValuePair wifiInfo = new NameValuePair() {

                @Override
                public String getValue() {
                    return wifis;
                }

                @Override
                public String getName() {
                    return "wifi";
                }
            };
            List<NameValuePair> header = request.headers();
            if (header != null) {
                header.add(wifiInfo);
            }
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        dismissDialog();
        if (response.result() instanceof DPObject) {
            DPObject result = (DPObject) response.result();
            // Only the response to the current suggestDealsRequest replaces the data, is cached
            // and is logged; the view is re-dispatched either way.
            if (suggestDealsRequest == request) {
                suggestDealsRequest = null;
                dpRecommendDeals = result;
                queryId = dpRecommendDeals.getString("QueryID");
                dataLoaded = true;
                DPObjectCacheHelper.getInstance(getContext()).writeCache(result, "homepagerecommendgn.bin." + cityId());
                ArrayList<NameValuePair> requestData = new ArrayList<NameValuePair>();
                requestData.add(new BasicNameValuePair("queryid", queryId));
                requestData.add(new BasicNameValuePair(
                        "requestid", requestId));
                statisticsEvent("tuan5", "homepagerecommendgn.bin", "", 0, requestData);
            }
            dispatchAgentChanged(false);
        }

        // Runs after both success and failure, so the fragment learns the refresh ended either
        // way.
        if (getFragment() instanceof TuanAgentFragment)
            ((TuanAgentFragment) getFragment()).onRefreshComplete();
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissDialog();
        if (suggestDealsRequest == request) {
            suggestDealsRequest = null;
        }
        if (getFragment() instanceof TuanAgentFragment)
            ((TuanAgentFragment) getFragment()).onRefreshComplete();
    }

    @Override
    public void onCitySwitched(City oldCity, City curCity) {
        // The pending request is aborted and cleared first, because querySuggestDeals sends
        // nothing while suggestDealsRequest is non-null.
        if (suggestDealsRequest != null) {
            mapiService().abort(suggestDealsRequest, this, true);
            suggestDealsRequest = null;
        }
        querySuggestDeals();
    }

    @Override
    public void onRefresh() {
        querySuggestDeals();
    }

    @Override
    public void onDestory() {
        super.onDestory();
        // The city listener is removed, then any pending request is aborted so it cannot finish
        // into this agent.
        getFragment().cityConfig().removeListener(this);
        if (suggestDealsRequest != null) {
            mapiService().abort(suggestDealsRequest, this, true);
        }
    }

}

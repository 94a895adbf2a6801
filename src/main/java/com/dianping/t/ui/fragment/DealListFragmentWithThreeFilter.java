/*
 * Builds and runs the group-deal search for the list screen and turns each response into list rows
 * and filter-bar navigation. loadDealList puts the selected region, category, sort, location,
 * screening options and network type into one GET URL. It aborts any earlier search and disables
 * the filter bar until the request finishes or fails. onRequestFinish appends the page to the
 * adapter. On the first page only (start 0) it also rebuilds category, region, distance and
 * screening navigation and picks the header-view type. The static helpers supply the distance
 * choices that the range filter uses.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.util.DPUtils;
import com.dianping.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fragment is its own request handler: each search passes this as callback, so results come
 * back through onRequestFinish or onRequestFailed.
 */
public class DealListFragmentWithThreeFilter extends DealListFragmentWithFilter implements MApiRequestHandler {
    
    @Override
    protected void addFilterItems() {
        // The first three items start with the labels of the superclass's all-category, all-region
        // and default sort objects, while screening shows only an icon.
        filterBar.addItem("category", AbstractFilterFragment.ALL_CATEGORY.getString("Name"));
        filterBar.addItem("region", AbstractFilterFragment.ALL_REGION.getString("Name"));
        filterBar.addItem("rank", DEFAULT_SORT.getString("Name"));

        filterBar.addItem("screening", R.drawable.btn_navi_filter_bg);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle("团购列表");
    }

    @Override
    public void onDestroy() {
        // Cancels any search still in flight and drops the reference before the superclass tears
        // down.
        if (searchRequest != null) {
            mapiService().abort(searchRequest, this, true);
            searchRequest = null;
        }
        super.onDestroy();
    }

    /**
     * Returns no keyword here, so the keyword field of the statistics event in onRequestFinish is
     * null.
     */
    protected String getKeyword() {
        return null;
    }

    @Override
    public void loadDealList(int start) {
        // Only one search is tracked at a time; the previous one is aborted before the field is
        // replaced.
        if (searchRequest != null) {
            mapiService().abort(searchRequest, this, true);
            searchRequest = null;
        }

        // Offset 0 marks a fresh query; onRequestFinish rebuilds navigation and header only while
        // this flag is set, and clears it after every finish.
        if (start == 0) {
            isFirstPage = true;
        }

        StringBuilder url = new StringBuilder("http://app.t.dianping.com/");

        url.append("searchdealgn.bin?");
        url.append("cityid=").append(city().id());
        // Region and category each send ID, English name, parent ID and parent English name from
        // the current selection; the sort's ID string goes in as filter.
        url.append("&regionid=").append(getCurrentRegion().getInt("ID"));
        url.append("&regionenname=").append(getCurrentRegion().getString("EnName"));
        url.append("&parentregionid=").append(getCurrentRegion().getInt("ParentID"));
        url.append("&parentregionenname=").append(getCurrentRegion().getString("ParentEnName"));
        url.append("&regiontype=").append(getCurrentRegion().getInt("RegionType"));
        url.append("&categoryid=").append(getCurrentCategory().getInt("ID"));
        url.append("&categoryenname=").append(getCurrentCategory().getString("EnName"));
        url.append("&parentcategoryid=").append(getCurrentCategory().getInt("ParentID"));
        url.append("&parentcategoryenname=").append(getCurrentCategory().getString("ParentEnName"));
        url.append("&filter=").append(getCurrentSort().getString("ID"));

        // set latitude, longitude, accuracy
        if (latitude != 0) {
            // Zero counts as unknown, so a coordinate that is exactly 0 is left out of the query.
            url.append("&lat=" + FMT.format(latitude));
        }
        if (longitude != 0) {
            url.append("&lng=" + FMT.format(longitude));
        }
        if (accuracy != 0) {
            url.append("&accuracy=" + accuracy);
        }
        // start is the paging offset, 0 for the first page.
        url.append("&start=" + start);

        // Only the empty-list message depends on the sort: ID "16" gets its own wording, every
        // other sort the generic one.
        if ("16".equals(getCurrentSort().getString("ID"))) {
            setEmpty("此条件下没有今日发布的团购哦，换个地区或分类看看吧。");
        } else {
            setEmpty("此条件下没有团购哦，换个地区或分类看看吧。");
        }

        // All screening options travel as one URL-encoded value; if encoding throws, the exception
        // is printed and the request goes out without screening.
        String moreFilterStr = getExtraFilterStr();
        if(!TextUtils.isEmpty(moreFilterStr)) {
            try {
                url.append("&screening=").append(URLEncoder.encode(moreFilterStr, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // 首页的自定义参数
        String headerViewParam = getHeaderViewParam();
        // The header-view parameter is appended without encoding, so it has to be a ready
        // key=value fragment.
        if(!TextUtils.isEmpty(headerViewParam)) url.append("&").append(headerViewParam);

        if (DPUtils.isWIFIConnection(getActivity())) {
            url.append("&network=wifi");
        } else {
            url.append("&network=mobile");
        }

        // A fresh UUID per request; the same ID goes into the URL and later into the statistics
        // event, so the log entry can be matched to the query.
        requestId = UUID.randomUUID().toString();
        url.append("&requestid=").append(requestId);

        ArrayList<NameValuePair> extraUploadFiles = new ArrayList<NameValuePair>();
        // GET with caching disabled, so every page is requested anew; the empty list adds no
        // upload files.
        searchRequest = new BasicMApiRequest(url.toString(), "GET", null, CacheType.DISABLED, false, extraUploadFiles);
        NetworkUtils.addWifiInfo(searchRequest, getActivity());
        mapiService().exec(searchRequest, this);

        // Stays disabled until onRequestFinish or onRequestFailed re-enables it, so filters can't
        // change while a page loads.
        filterBar.setEnabled(false);
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int total, int current) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse response) {
        filterBar.setEnabled(true);
        // Cleared so the next loadDealList has nothing to abort.
        searchRequest = null;

        // A result that is not a DPObject skips all list and navigation updates; the first-page
        // flag is still cleared below.
        if (isDPObjectof(response.result())) {
            DPObject dealListObject = (DPObject) response.result();
            String aggType = dealListObject.getString("AggregationType");
            // Shop aggregation, compared ignoring case, uses its own append path; any other or
            // missing type appends plain deals.
            if ("shop".equalsIgnoreCase(aggType)) {
                dealAdapter.appendShopAggDealList(dealListObject, null);
            } else {
                dealAdapter.appendList(dealListObject, null);
            }

            queryId = dealListObject.getString("QueryID");

            if (isFirstPage) {
                DPObject[] categorys = dealListObject.getArray("CategoryNavs");
                DPObject[] regions = dealListObject.getArray("RegionNavs");
                DPObject[] subways = dealListObject.getArray("SubwayNavs");
                DPObject[] filterIds = dealListObject.getArray("FilterNavs");
                DPObject[] dpNaviTags = dealListObject.getArray("ScreeningList");   //接收filter的导航数据

                // Regions and subway lines are merged into one region list, regions first; a
                // missing array is skipped.
                ArrayList<DPObject> allRegions = new ArrayList<DPObject>();
                if (regions != null) {
                    allRegions.addAll(Arrays.asList(regions));
                }
                if (subways != null) {
                    allRegions.addAll(Arrays.asList(subways));
                }

                DPObject dpSelectedRegion = dealListObject.getObject("SelectedRegion");
                // Distance is mapped through rangeTypeToPair, so an unlisted value selects the 2
                // km pair.
                DPObject dpSelectedRangePair = rangeTypeToPair(dealListObject.getInt("Distance"));

                // Category and the third slot are passed as -1 and null; region falls back to -1
                // when the response names none.
                setSelectedNavs(-1,
                                dpSelectedRegion == null ? -1 : dpSelectedRegion.getInt("ID"),
                                null,
                                dpSelectedRangePair == null ? null : dpSelectedRangePair.getString("ID"));

                setNaviTags(dpNaviTags);
                setNavs(categorys, allRegions.toArray(new DPObject[allRegions.size()]), filterIds, getRangePairs());

                // 设置 head view
                int headViewType = 0;
                // headViewType is a sum: 1 when DealListType is 1, plus 2 when events exist for
                // the banner, e.g. type 1 with events gives 3, events alone give 2.
                if (dealListObject.getInt("DealListType") == 1) {
                    headViewType++;
                }
                DPObject[] events = dealListObject.getArray("Events");

                // 增加 Banner View
                if (!isListEmpty(events)) {
                    headViewType += 2;
                    setBannerViewData(events);
                }

                // An empty deal list resets the type to 0 even when banner data was set above.
                if (dealAdapter.getDPCount() == 0) {
                    headViewType = 0;
                }
                setHeadViewType(headViewType);
            }

            ArrayList<NameValuePair> extra = new ArrayList<NameValuePair>();
            extra.add(new BasicNameValuePair("queryid", queryId));
            extra.add(new BasicNameValuePair("requestid", requestId));
            extra.add(new BasicNameValuePair("keyword", getKeyword()));
            // srn is the adapter's record count after this page was appended.
            extra.add(new BasicNameValuePair("srn", "" + dealAdapter.getRecordCount()));
            statisticsEvent("tuan5", "searchdealgn.bin", "", 0, extra);
        }

        isFirstPage = false;
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse response) {
        // Failure re-enables filtering and appends an error row with the server message, or a
        // fixed service-unavailable text when none is given.
        filterBar.setEnabled(true);
        searchRequest = null;
        SimpleMsg simpleMsg = response.message();
        
        if (simpleMsg != null) {
            dealAdapter.appendList(null, simpleMsg.toString());
        } else {
            dealAdapter.appendList(null, "错误：服务暂时不可用，请稍候再试");
        }
    }

    /* -----------------------------筛选栏------------------------- */
    public static DPObject[] getRangePairs() {
        // Five choices in ascending order with the whole city last; each ID is the metre value as
        // a string, e.g. RANGE1K gives "1000", the whole city "0".
        DPObject[] dpPairs = new DPObject[5];
        dpPairs[0] = new DPObject("Pair").edit().putString("ID", "" + RANGE500).putString("Name", "500m").putInt("Type", RANGE500).generate();
        dpPairs[1] = new DPObject("Pair").edit().putString("ID", "" + RANGE1K).putString("Name", "1km").putInt("Type", RANGE1K).generate();
        dpPairs[2] = new DPObject("Pair").edit().putString("ID", "" + RANGE2K).putString("Name", "2km").putInt("Type", RANGE2K).generate();
        dpPairs[3] = new DPObject("Pair").edit().putString("ID", "" + RANGE5K).putString("Name", "5km").putInt("Type", RANGE5K).generate();
        dpPairs[4] = new DPObject("Pair").edit().putString("ID", "" + RANGEALL).putString("Name", "全城").putInt("Type", RANGEALL).generate();
        return dpPairs;
    }

    public static DPObject rangeTypeToPair(int Distance) {

        DPObject dpPair = new DPObject("Pair");
        // IDs match those from getRangePairs, so the returned pair selects an entry of that list;
        // any other Distance, such as 300, falls back to the 2 km pair.
        if (Distance == RANGE500) {
            return dpPair.edit().putString("ID", "500").putString("Name", "500m").putInt("Type", RANGE500)
                    .generate();
        } else if (Distance == RANGE1K) {
            return dpPair.edit().putString("ID", "1000").putString("Name", "1km").putInt("Type", RANGE1K)
                    .generate();

        } else if (Distance == RANGE2K) {
            return dpPair.edit().putString("ID", "2000").putString("Name", "2km").putInt("Type", RANGE2K)
                    .generate();

        } else if (Distance == RANGE5K) {
            return dpPair.edit().putString("ID", "5000").putString("Name", "5km").putInt("Type", RANGE5K)
                    .generate();
        } else if (Distance == RANGEALL) {
            return dpPair.edit().putString("ID", "0").putString("Name", "全城").putInt("Type", RANGEALL)
                    .generate();
        } else{
            // 默认 2km
            return dpPair.edit().putString("ID", "2000").putString("Name", "2km").putInt("Type", RANGE2K)
                    .generate();
        }
    }

    /**
     * Distances in metres; 0 stands for the whole city, matching its "0" ID.
     */
    public static final int RANGE500 = 500;
    public static final int RANGE1K = 1000;
    public static final int RANGE2K = 2000;
    public static final int RANGE5K = 5000;
    public static final int RANGEALL = 0;
    /* -----------------------------筛选栏 end------------------------- */
}

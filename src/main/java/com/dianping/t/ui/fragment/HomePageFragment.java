/*
 * Builds a home screen as a pull-to-refresh list whose rows are four long-lived widgets
 * (categories, recommended deals, guide deals, topics), an optional announcement head and a footer
 * button. On view creation the widgets are filled from cached DPObjects; once the activity exists,
 * four MApi requests are sent and each response updates its widget and rewrites the same cache
 * key. Each request field doubles as an in-flight marker that the response or failure callback
 * clears by identity match. A city switch, a pull-to-refresh and the first activity creation all
 * run the same four loaders.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.t.R;
import com.dianping.t.ui.business.DPObjectCacheHelper;
import com.dianping.t.widget.AnnouncementLayout;
import com.dianping.t.widget.DealTopics;
import com.dianping.t.widget.GridLinearLayout;
import com.dianping.t.widget.GuideDeals;
import com.dianping.t.widget.HomeRecommend;
import com.dianping.t.widget.TopCatagory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own title and search clicks and receives every MApi callback for the four home
 * requests.
 */
public class HomePageFragment extends BasePtrListFragment implements
        View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {

    private Button searchButton;
    private TextView titleView;
    private TopCatagory topCatagory;
    private HomeRecommend recommendDeals;
    private GuideDeals guideDeals;
    private DealTopics dealTopics;
    /**
     * Latest recommended-deals payload, from cache or network; updateSuggestDealView reads it.
     */
    private DPObject dpRecommendDeals;
    private HomePageListAdapter homePageAdapter;
    private DPObjectCacheHelper dpObjectCacheHelper;
    private AnnouncementLayout mAnnouncementLayout;
    /**
     * Announcement array last read by shouldShowAnnounce; getView hands it to the announcement
     * layout, so it reflects the most recent count or item query.
     */
    private JSONArray announces;

    /**
     * While non-null, a request of that kind is pending; onRequestFinish and onRequestFailed reset
     * the matching field to null.
     */
    private MApiRequest catagoryListRequest;
    private MApiRequest suggestDealsRequest;
    private MApiRequest featureRequest;
    private MApiRequest topicRequest;
    private CityConfig.SwitchListener citySwitchListener;

    /**
     * Row order for the adapter, rebuilt by getCellType from remote config.
     */
    ArrayList<CellType> cellTypes = new ArrayList<CellType>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        dpObjectCacheHelper = DPObjectCacheHelper.getInstance(getActivity());
        // Started early so location() may already hold coordinates when the loaders append lat and
        // lng.
        locationService().start();

        // Kept in a field so onDestroy can unregister this same listener instance.
        cityConfig().addListener(citySwitchListener = new CityConfig.SwitchListener() {

            @Override
            public void onCitySwitched(City fromCity, City toCity) {
                // Re-selecting the same city does nothing; isAdded keeps a detached fragment from
                // touching its views or services.
                if (fromCity.id() != toCity.id() && isAdded()) {
                    titleView.setText(city().name());
                    // Loaders whose previous request is still pending return without sending, so
                    // only the category list is always re-requested here.
                    loadCategoryList();
                    querySuggestDeals();
                    loadFeatureList();
                    loadDealTopicList();

                    SharedPreferences.Editor editor = preferences().edit();
                    // Reopens the announcement for the new city by clearing the closed flag that
                    // shouldShowAnnounce checks first.
                    editor.putBoolean("announce_closed", false);
                    editor.commit();

                    homePageAdapter.notifyDataSetChanged();

                    statisticsEvent("home", "home_city", toCity.name(), 0);
                }
            }

        });
    }

    /**
     * Maps the comma-separated config value to rows; "1".."4" pick the four cell types, other
     * tokens are skipped and repeats add the row twice. For example "2,1,9" gives RECOMMEND then
     * CATAGORY, and a missing key falls back to all four in order.
     */
    private void getCellType(){
        String str = configService().getRootString("cellorder", "1,2,3,4");
        String temp[] = str.split(",");
        cellTypes.clear();
        for(int i = 0 ;i < temp.length; i++){
            if("1".equals(temp[i])) cellTypes.add(CellType.CATAGORY);
            else if("2".equals(temp[i])) cellTypes.add(CellType.RECOMMEND);
            else if("3".equals(temp[i])) cellTypes.add(CellType.GUIDE);
            else if("4".equals(temp[i])) cellTypes.add(CellType.TOPICS);
        }
    }

    /**
     * Requires the four widgets to exist. Only the category widget has a default when no cache is
     * stored; the others stay as created until data arrives. Cache keys match the names that
     * onRequestFinish writes.
     */
    private void loadCacheData(){

        DPObject dpObj = dpObjectCacheHelper.getCache("getcategorylistgn.bin");
        if(dpObj != null) topCatagory.setCatagory(dpObj);
        else topCatagory.setDefaultCatagory();

        dpObj = dpObjectCacheHelper.getCache("homepagedealgn.bin");
        if(dpObj != null){
            dpRecommendDeals = dpObj;
            updateSuggestDealView();
        }
        dpObj = dpObjectCacheHelper.getCache("featurelistgn.bin");
        if(dpObj != null) guideDeals.setGuideDeals(dpObj);

        dpObj = dpObjectCacheHelper.getCache("featurerecomlistgn.bin");
        if(dpObj != null) dealTopics.setTopics(dpObj);
    }

    /**
     * Returns true when config holds a non-empty "announce" array and either the user has not
     * closed it or some announcement title is new. Closed titles are stored as a comma-separated
     * list of title hash codes, so a title whose hashCode string is absent counts as new.
     */
    private boolean shouldShowAnnounce() {
        JSONObject config = configService().dump();
        announces = config.optJSONArray("announce");
        // Also false once the fragment is detached, because the preferences lookup below needs an
        // activity.
        if (announces == null || announces.length() == 0 || getActivity() == null) {
            return false;
        }

        boolean isAnnounceClosed = preferences(getActivity()).getBoolean("announce_closed", false);
        if (!isAnnounceClosed) {
            return true;
        }
        else {
            String str = preferences(getActivity()).getString("announces_hashcode", null);
            List<String> list = new ArrayList<String>(4);
            if (!TextUtils.isEmpty(str))
                list.addAll(Arrays.asList(str.split(",")));

            // A malformed entry ends the scan and the method falls through to false.
            try {
                for (int i = 0; i < announces.length(); i++) {
                    JSONObject obj = announces.getJSONObject(i);
                    String content = obj.optString("title");
                    if (!list.contains("" + content.hashCode()))
                        return true;
                }
            }
            catch (JSONException e) {
            }
        }

        return false;
    }

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.home_ptr_list_frame, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass inflates the layout from onSetContentView and sets listView, which is
        // used next.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Cell order must be known before the adapter exists, since getCount reads cellTypes.
        getCellType();
        homePageAdapter = new HomePageListAdapter();

        listView.setAdapter(homePageAdapter);

        titleView = (TextView) v.findViewById(android.R.id.title);
        titleView.setText(city().name());
        titleView.setOnClickListener(this);

        searchButton = (Button) v.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        // Widgets are created once and reused as list rows for the fragment's lifetime;
        // loadCacheData below fills them.
        topCatagory = new TopCatagory(getActivity());
        recommendDeals = new HomeRecommend(getActivity());
        recommendDeals.setTitleVisibility(View.GONE);
        guideDeals = new GuideDeals(getActivity());
        dealTopics = new DealTopics(getActivity());
        recommendDeals.setOnItemClick(new GridLinearLayout.OnItemClickListener() {

            @Override
            public void onItemClick(GridLinearLayout parent, View view, int position) {
                // A position equal to the list count is the extra "more" entry after the deals; it
                // opens the full deal list with category 0.
                if (position == recommendDeals.getListCount()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist"));
                    intent.putExtra("categoryid", 0);

                    statisticsEvent("home", "home_recdeal", "more", 0);

                    startActivity(intent);
                } else {
                    // Deal rows carry their DPObject as the view tag. The statistics label joins
                    // deal ID and position, so ID 123 at position 2 logs "123|2".
                    DPObject deal = (DPObject) view.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                    intent.putExtra("deal", deal);

                    statisticsEvent("home", "home_recdeal", deal.getInt("ID") + "|" + position, 0);

                    startActivity(intent);
                }
            }
        });

        loadCacheData();
        return v;
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in onCreate.
        cityConfig().removeListener(citySwitchListener);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Network loads start only once the activity exists, after the cached data shown in
        // onCreateView.
        loadCategoryList();
        querySuggestDeals();
        loadFeatureList();
        loadDealTopicList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.title:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://citylist")));
                break;
            case R.id.search_btn:
                startActivity("dptuan://search");
            default:
                break;
        }
    }

    @Override
    protected void onPullToRefresh() {
        // Pending loads are not restarted, so a refresh during an in-flight request waits on that
        // request's callback to end the refresh spinner.
        super.onPullToRefresh();
        loadCategoryList();
        querySuggestDeals();
        loadFeatureList();
        loadDealTopicList();
        statisticsEvent("home", "home_refresh", "", 0);
    }

    /**
     * URL gets cityid always, token only when logged in and lat/lng only with a known location;
     * city 1 with neither gives "...?cityid=1". Unlike the other loaders, this one has no pending
     * check and reassigns the field each time, so only the newest category request matches in the
     * callbacks.
     */
    private void loadCategoryList() {
        StringBuilder url = new StringBuilder("https://mobile.example/getcategorylistgn.bin?");
        url.append("cityid=").append(city().id());
        if (isLogined()) url.append("&token=").append(accountService().token());
        if (location() != null) {
            url.append("&lat=").append(location().latitude());
            url.append("&lng=").append(location().longitude());
        }

        catagoryListRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
        mapiService().exec(catagoryListRequest, this);
    }

    private void querySuggestDeals() {
        // Skips sending while an earlier recommend request is still pending.
        if (suggestDealsRequest != null) return;

        StringBuilder url = new StringBuilder("https://mobile.example/homepagedealgn.bin?");
        url.append("cityid=").append(city().id());
        if (isLogined()) url.append("&token=").append(accountService().token());
        if (location() != null) {
            url.append("&lat=").append(location().latitude());
            url.append("&lng=").append(location().longitude());
        }

        suggestDealsRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
        mapiService().exec(suggestDealsRequest, this);
    }

    private void updateSuggestDealView() {
        // The widget is made visible only when setDeals returns true; a false result leaves its
        // visibility as it was.
        if (recommendDeals.setDeals(dpRecommendDeals, "猜你喜欢", true))
            recommendDeals.setVisibility(View.VISIBLE);
    }

    private void loadFeatureList() {
        // Guards against building the URL from services while detached.
        if (!isAdded()) return;
        if (featureRequest != null) return;

        StringBuilder url = new StringBuilder("https://mobile.example/featurelistgn.bin?");
        url.append("cityid=").append(city().id());
        if (isLogined()) url.append("&token=").append(accountService().token());
        if (location() != null) {
            url.append("&lat=").append(location().latitude());
            url.append("&lng=").append(location().longitude());
        }

        featureRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
        mapiService().exec(featureRequest, this);
    }

    private void loadDealTopicList() {
        if (topicRequest != null) return;
        StringBuilder url = new StringBuilder("https://mobile.example/featurerecomlistgn.bin?");
        url.append("cityid=").append(city().id());
        if (isLogined()) url.append("&token=").append(accountService().token());
        if (location() != null) {
            url.append("&lat=").append(location().latitude());
            url.append("&lng=").append(location().longitude());
        }

        topicRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
        mapiService().exec(topicRequest, this);
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestProgress(MApiRequest request, int progress, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // Anything other than a DPObject result is treated as a failure, which also clears the
        // request marker and ends the refresh.
        if (isDPObjectof(response.result())) {
            // Requests are matched by reference; clearing the field first lets the next load of
            // that kind send again.
            if (catagoryListRequest == request) {
                catagoryListRequest = null;
                topCatagory.setCatagory((DPObject)response.result());
                // Caching after display means the next onCreateView starts from this payload.
                dpObjectCacheHelper.writeCache((DPObject)response.result(), "getcategorylistgn.bin");
            }
            else if (suggestDealsRequest == request) {
                suggestDealsRequest = null;
                dpRecommendDeals = (DPObject)response.result();
                updateSuggestDealView();
                dpObjectCacheHelper.writeCache((DPObject)response.result(), "homepagedealgn.bin");
            }
            else if (featureRequest == request) {
                featureRequest = null;
                guideDeals.setGuideDeals((DPObject) response.result());
                dpObjectCacheHelper.writeCache((DPObject)response.result(), "featurelistgn.bin");
            }
            else if (topicRequest == request) {
                topicRequest = null;
                dealTopics.setTopics((DPObject) response.result());
                dpObjectCacheHelper.writeCache((DPObject)response.result(), "featurerecomlistgn.bin");
            }
        } else {
            onRequestFailed(request, response);
            return;
        }
        // Ends the refresh indicator on each finished request, so it can stop before the other
        // three have arrived.
        listView.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
       // A response that matches none of the fields changes no state but still completes the
       // refresh.
       if (catagoryListRequest == request) {
           catagoryListRequest = null;
       }
       else if (suggestDealsRequest == request) {
           suggestDealsRequest = null;
       }
       else if (featureRequest == request) {
           featureRequest = null;
       }
       else if (topicRequest == request) {
           topicRequest = null;
           
       }
       listView.onRefreshComplete();
    }

    /**
     * Rows are fixed widgets, not recycled item views, so convertView is ignored and the same
     * instances are returned on every call.
     */
    class HomePageListAdapter extends BasicAdapter {

        @Override
        public boolean isEnabled(int index) {
            // Rows are never selectable as list items; clicks are handled by the widgets' own
            // listeners.
            return false;
        }

        @Override
        public int getCount() {
            // One row per cell type plus the footer, and one more for the announcement head when
            // shouldShowAnnounce is true. Four cells with an announcement give six rows.
            int count = cellTypes.size() + 1;
            if(shouldShowAnnounce() && count > 0) count++;
            return count;
        }

        @Override
        public Object getItem(int position) {
            // with an announcement, position 0 is the announcement head
            if (!shouldShowAnnounce() || cellTypes.size() <= 0) {
                // Without a head, positions 0 to size-1 map to cells and position size maps to the
                // footer.
                if (position < cellTypes.size()) {
                    return cellTypes.get(position);
                } else if (position == cellTypes.size()){
                    return LAST_EXTRA;
                }
            } else if (position == 0) {
                return HEAD;
            } else if (position < cellTypes.size() + 1) {
                return cellTypes.get(position - 1);
            } else if (position == cellTypes.size() + 1) {
                return LAST_EXTRA;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // HEAD and LAST_EXTRA are sentinels compared by identity.
            Object obj = getItem(position);
            if (obj == HEAD)
                return -1;
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            View v = null;
            if (item == HEAD) {
                // The announcement layout is inflated once and reused on later calls.
                if (mAnnouncementLayout == null) {
                    mAnnouncementLayout = (AnnouncementLayout)getActivity()
                            .getLayoutInflater().inflate(R.layout.bulletin, parent, false);
                    mAnnouncementLayout.setOnAnnounceCloseListener(
                            new AnnouncementLayout.OnAnnounceCloseListener() {

                                @Override
                                public void onClose() {
                                    // Closing re-runs getCount and getItem, which call
                                    // shouldShowAnnounce again and drop the head row once the
                                    // announcements count as closed.
                                    homePageAdapter.notifyDataSetChanged();
                                }

                            });
                }
                mAnnouncementLayout.setVisibility(View.VISIBLE);
                // Refreshed on each bind with the array last read by shouldShowAnnounce.
                mAnnouncementLayout.setAnnouncements(announces, preferences(getActivity()));
                v = mAnnouncementLayout;
            }
            else if (item instanceof CellType) {
                CellType type = (CellType) item;
                switch (type) {
                    case CATAGORY:
                       v = topCatagory;
                        break;
                    case RECOMMEND:
                        v = recommendDeals;
                        break;
                    case GUIDE:
                        v = guideDeals;
                        break;
                    case TOPICS:
                        v = dealTopics;
                        break;
                    default:
                        break;
                }
            }
            else if (item == LAST_EXTRA){
                // The footer is inflated anew on each getView call, each time with a fresh click
                // listener.
                v = LayoutInflater.from(getActivity()).inflate(R.layout.home_footer_btn, parent, false);
                Button btn = (Button) v.findViewById(R.id.btn_all_catagory);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same destination and category 0 as the "more" entry of the recommended
                        // deals.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist"));
                        intent.putExtra("categoryid", 0);
                        statisticsEvent("home", "home_all", "", 0);
                        startActivity(intent);
                    }
                });
            }
            return v;
        }

    }
    
    /**
     * Row kinds that config codes "1" to "4" select in getCellType.
     */
    enum CellType {
        CATAGORY,RECOMMEND,GUIDE,TOPICS;
    }
}

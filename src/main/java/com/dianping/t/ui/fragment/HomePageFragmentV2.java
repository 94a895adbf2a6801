/*
 * Builds a pull-to-refresh home screen from up to four content sections, an optional announcement
 * strip at the top and a footer button at the bottom. The order of the sections comes from a
 * remote config string. When the view is created, each section is filled from an on-disk cached
 * DPObject. onActivityCreated, pull-to-refresh and a city switch then fire up to four mapi GET
 * requests, and each result updates its section and overwrites its cache entry. Each request lives
 * in its own field, which the callbacks match by reference and clear. A city switch only sets a
 * flag; the reload and rebuild run on the next onResume or when the fragment is shown again.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts both as the click listener for the title and search button and as the single callback for
 * all four section requests.
 */
public class HomePageFragmentV2 extends BaseFragment implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {

    private TextView titleView;
    /**
     * Latest recommendation payload, set either from the cache or from the network, and handed to
     * updateSuggestDealView.
     */
    private DPObject dpRecommendDeals;

    /**
     * Each request field is non-null only while its request is in flight. It serves as the
     * identity key in onRequestFinish and onRequestFailed, and three of the loaders use it as a
     * skip guard.
     */
    private MApiRequest catagoryListRequest;
    private MApiRequest suggestDealsRequest;
    private MApiRequest featureRequest;
    private MApiRequest topicRequest;
    private Button searchButton;

    private AnnouncementLayout mAnnouncementLayout;
    private HomeRecommend recommendDeals;
    LinearLayout contentLayout;
    PullToRefreshScrollView ptrScrollView;
    private GuideDeals guideDeals;
    private DealTopics dealTopics;
    private TopCatagory topCatagory;
    /**
     * Written as a side effect of shouldShowAnnounce and read right after it by refreshAnnounce
     * and refreshView.
     */
    private JSONArray announces;

    private DPObjectCacheHelper dpObjectCacheHelper;
    /**
     * Set by the city switch listener and consumed and reset by cityChanged(), so a switch made
     * while another screen is in front is applied once the fragment is visible again.
     */
    private boolean cityChanged;
    /**
     * Kept so that onDestroy can remove the same listener instance it registered.
     */
    private CityConfig.SwitchListener citySwitchListener;

    /**
     * Section order built by getCellType; its size also decides how many children refreshView
     * removes.
     */
    ArrayList<CellType> cellTypes = new ArrayList<CellType>();

    enum CellType{CATAGORY, RECOMMEND, GUIDE, TOPICS};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        dpObjectCacheHelper = DPObjectCacheHelper.getInstance(getActivity());

        // Started here so that location() can supply the lat and lng that every loader appends to
        // its URL.
        locationService().start();

        cityConfig().addListener(citySwitchListener = new CityConfig.SwitchListener() {
            @Override
            public void onCitySwitched(City from, City to) {
                // Switching to the same city id does nothing, and the isAdded check keeps
                // titleView from being touched while the fragment is not attached.
                if (from.id() != to.id() && isAdded()) {
                    titleView.setText(city().name());
                    cityChanged = true;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a city switch made while the fragment was paused, for example while the city
        // list screen opened from the title was in front.
        cityChanged();
    }

    /**
     * Reloads everything for the new city. The pending suggest request is aborted first because
     * querySuggestDeals sends nothing while one is pending, so an old-city request would block the
     * new one.
     */
    private void cityChanged() {
        if (cityChanged) {
            loadCategoryList();
            if (suggestDealsRequest != null) {
                mapiService().abort(suggestDealsRequest, this, true);
                suggestDealsRequest = null;
            }
            querySuggestDeals();
            loadFeatureList();
            loadDealTopicList();
            // Rebuilds the section views, since the config order may also have changed since they
            // were first added.
            refreshView();
            cityChanged = false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment switched by show and hide gets no onResume, so the pending city change is
        // also checked here when it becomes visible.
        if(!hidden) {
            cityChanged();
        }
    }

    /**
     * Maps the "cellorder" config string, default "1,2,3,4", to sections. For example, "3,1,2,4"
     * gives GUIDE, CATAGORY, RECOMMEND, TOPICS. Unknown tokens are skipped, so "1,5" yields only
     * CATAGORY, and a number left out means that section is never added.
     */
    private void getCellType(){
        String cellString = configService().getRootString("cellorder", "1,2,3,4");
        Log.i("HomePageFragment", "getCellType="+cellString);
        String[] temp = cellString.split(",");
        // Any duplicate falls back to the default order. Each section is a single widget instance,
        // and adding a view that already has a parent throws IllegalStateException.
        if(hasRepeat(temp)) {
            temp = "1,2,3,4".split(",");
        }
        cellTypes.clear();
        for(int i=0; i<temp.length; i++){
            if("1".equals(temp[i])){
                cellTypes.add(CellType.CATAGORY);
            }else if("2".equals(temp[i])){
                cellTypes.add(CellType.RECOMMEND);
            }else if("3".equals(temp[i])){
                cellTypes.add(CellType.GUIDE);
            }else if("4".equals(temp[i])){
                cellTypes.add(CellType.TOPICS);
            }
        }
    }

    /**
     * Counts distinct entries through a HashSet. For ["1","2","1"] the length is 3 and the set
     * size is 2, so it returns true; an empty array returns false.
     */
    public static boolean hasRepeat(Object[] args) {
        Set set = new HashSet();
        for (int i = 0; i < args.length; i++) {
            set.add(args[i]);
        }
        return args.length != set.size();
    }


    //load data from cache
    private void loadCacheData(){
        // The four cache keys here match the ones onRequestFinish writes. Only the category
        // section has a fallback when nothing is cached; the others keep their initial state until
        // the network answers.
        DPObject catagory = dpObjectCacheHelper.getCache("getcategorylistgn.bin");
        if (catagory != null){
            topCatagory.setCatagory(catagory);
        } else {
            topCatagory.setDefaultCatagory();
        }

        DPObject recommend = dpObjectCacheHelper.getCache("homepagedealgn.bin");
        if(recommend != null){
            dpRecommendDeals = recommend;
            updateSuggestDealView();
        }

        DPObject guide = dpObjectCacheHelper.getCache("featurelistgn.bin");
        if(guide != null){
            guideDeals.setGuideDeals(guide);
        }

        DPObject topics = dpObjectCacheHelper.getCache("featurerecomlistgn.bin");
        if(topics != null){
            dealTopics.setTopics(topics);
        }
    }

    /**
     * should show announce on top of the screen or not
     */
    private boolean shouldShowAnnounce(){
        // Reads the announce array from the config dump and stores it in announces for the caller
        // to display.
        announces = configService().dump().optJSONArray("announce");
        //当Activity或announces为空时不显示公告的容器
        boolean shouldShow = false;
        if (announces != null && announces.length() != 0 && getActivity() != null) {
            // An unclosed announcement is shown. Once closed, it is shown again only if some
            // title's hashCode is missing from the stored comma list. For example, with a stored
            // value of "123,456", a title hashing to 789 makes shouldShow true.
            shouldShow = !preferences(getActivity()).getBoolean("announce_closed", false);
            //当sp文件中存储的announce_closed为true时，对比与sp中存储的announces_hashcode是否相同，如果不同则需要显示公告的容器
            if (!shouldShow) {
                String hashcodes = preferences(getActivity()).getString("announces_hashcode", null);
                List<String> hashcodeList = new ArrayList<String>(4);
                if (!TextUtils.isEmpty(hashcodes))
                    hashcodeList.addAll(Arrays.asList(hashcodes.split(",")));
                // If an element is not a JSON object, the exception is swallowed and the result
                // stays at what the loop had decided so far, false unless a new title was already
                // found.
                try {
                    for (int i= 0 ; i < announces.length(); i++) {
                        String content = announces.getJSONObject(i).optString("title");
                        if (!hashcodeList.contains("" + content.hashCode())) {
                            shouldShow = true;
                            break;
                        }
                    }
                } catch (JSONException e1) {
                }
            }
        }
        return shouldShow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_ptr_list_frame_sp, container, false);
        // Must run before addContentView, which appends sections in the order held by cellTypes.
        getCellType();

        ptrScrollView = (PullToRefreshScrollView)rootView.findViewById(R.id.homescrollview);
        contentLayout = (LinearLayout)ptrScrollView.findViewById(R.id.scrollview_content);

        ptrScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                ptrScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                onPullToRefresh();
            }
        });

        titleView = (TextView)rootView.findViewById(android.R.id.title);
        titleView.setText(city().name());
        titleView.setOnClickListener(this);

        searchButton = (Button)rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        // The widgets are created before loadCacheData, which writes cached data into them.
        topCatagory = new TopCatagory(getActivity());

        recommendDeals = new HomeRecommend(getActivity());
        recommendDeals.setTitleVisibility(View.GONE);
        guideDeals = new GuideDeals(getActivity());
        dealTopics = new DealTopics(getActivity());

        recommendDeals.setOnItemClick(new GridLinearLayout.OnItemClickListener() {
            @Override
            public void onItemClick(GridLinearLayout parent, View view, int position) {
                // A position equal to the list count is the extra trailing item after the deals,
                // and it opens the full deal list with categoryid 0. Any other position reads the
                // deal DPObject from the view tag and logs "ID|position", for example "1024|2".
                if(position == recommendDeals.getListCount()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist"));
                    intent.putExtra("categoryid", 0);
                    statisticsEvent("home", "home_recdeal", "more", 0);
                    startActivity(intent);
                } else {
                    DPObject dpObject = (DPObject) view.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                    intent.putExtra("deal", dpObject);
                    statisticsEvent("home", "home_recdeal", dpObject.getInt("ID")+"|"+position, 0);
                    startActivity(intent);
                }
            }
        });

        // The children end up in this order: the announcement at index 0, the sections in config
        // order, then the footer last. refreshView relies on exactly this layout when it removes
        // views.
        loadCacheData();
        mAnnouncementLayout = (AnnouncementLayout)contentLayout.findViewById(R.id.top_announcement);
        refreshAnnounce();
        addContentView();
        addFooterView();
        return rootView;
    }




    // 根据配置文件决定添加什么模块以及模块的顺序
    private void addContentView(){
        // Reuses the same widget instances on every call, so they must already be detached, which
        // refreshView does before calling this again.
        for(int i = 0; i < cellTypes.size(); i++){
            CellType item = cellTypes.get(i);
            switch(item){
                case CATAGORY:
                    contentLayout.addView(topCatagory);
                    break;
                case RECOMMEND:
                    contentLayout.addView(recommendDeals);
                    break;
                case GUIDE:
                    contentLayout.addView(guideDeals);
                    break;
                case TOPICS:
                    contentLayout.addView(dealTopics);
                    break;
                default:
                    break;

            }
        }
    }

    private void addFooterView(){
        // A new footer is inflated on each call and appended, so it must be added after the
        // sections to stay the last child.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.home_footer_btn, null, false);
        Button footerBtn = (Button) footerView.findViewById(R.id.btn_all_catagory);
        footerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist"));
                intent.putExtra("categoryid", 0);
                statisticsEvent("home", "home_all", "", 0);
                startActivity(intent);
            }
        });
        contentLayout.addView(footerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener and aborting the pending requests keeps later callbacks from
        // touching this destroyed fragment's views.
        cityConfig().removeListener(citySwitchListener);
        if (catagoryListRequest != null) {
            mapiService().abort(catagoryListRequest, this, true);
            catagoryListRequest = null;
        }
        if (suggestDealsRequest != null) {
            mapiService().abort(suggestDealsRequest, this, true);
            suggestDealsRequest = null;
        }
        if (featureRequest != null) {
            mapiService().abort(featureRequest, this, true);
            featureRequest = null;
        }
        if (topicRequest != null) {
            mapiService().abort(topicRequest, this, true);
            topicRequest = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First network load after the cached content is shown; the guarded loaders skip any
        // request that is still pending.
        loadCategoryList();
        querySuggestDeals();
        loadFeatureList();
        loadDealTopicList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.title:
                // After the user picks a city there, the switch listener sets cityChanged, and
                // onResume reloads.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://citylist")));
                break;
            case R.id.search_btn:
                startActivity("dptuan://search");
                break;
        }
    }

    protected void onPullToRefresh() {
        // Re-evaluates the announcement, then requests all four sections. The refresh spinner is
        // stopped in the request callbacks, not here.
        refreshAnnounce();
        loadCategoryList();
        querySuggestDeals();
        loadFeatureList();
        loadDealTopicList();
        statisticsEvent("home", "home_refresh", "", 0);
    }

    private void refreshAnnounce() {
        // Only ever makes the strip visible and never hides it. The close listener invalidates the
        // scroll view so it redraws after the strip closes.
        if (shouldShowAnnounce()) {
            mAnnouncementLayout.setVisibility(View.VISIBLE);
            mAnnouncementLayout.setAnnouncements(
                    announces, preferences(getActivity()));
            mAnnouncementLayout.setOnAnnounceCloseListener(new AnnouncementLayout.OnAnnounceCloseListener() {
                @Override
                public void onClose() {
                    ptrScrollView.postInvalidate();
                }
            });

        }
    }

    /**
     * Builds the query as cityid, then token when logged in, then lat and lng when a location is
     * known. Unlike the other loaders, it has no pending check: each call sends a new request, and
     * the field tracks only the newest one.
     */
    private void loadCategoryList() {
        StringBuilder url = new StringBuilder("https://app.deals.example/").append("getcategorylistgn.bin?");
        url.append("cityid=").append(city().id());
        if (isLogined())
            url.append("&token=").append(accountService().token());
        if (location() != null) {
            url.append("&lat=").append(location().latitude());
            url.append("&lng=").append(location().longitude());
        }
        catagoryListRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
        mapiService().exec(catagoryListRequest, this);
    }

    private void querySuggestDeals() {
        // Skips sending while a request is pending, which is why cityChanged aborts and clears it
        // first.
        if (suggestDealsRequest == null) {
            StringBuilder sb = new StringBuilder("https://app.deals.example/");
            sb.append("homepagedealgn.bin?");
            sb.append("cityid=").append(city().id());
            if (isLogined()) {
                sb.append("&token=").append(accountService().token());
            }
            if (location() != null) {
                sb.append("&lat=").append(location().latitude());
                sb.append("&lng=").append(location().longitude());
            }
            suggestDealsRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.CRITICAL);
            mapiService().exec(suggestDealsRequest, this);
        }
    }

    private void updateSuggestDealView() {
        // The section is made visible only when setDeals returns true; a false result leaves its
        // current visibility unchanged.
        if(recommendDeals.setDeals(dpRecommendDeals, "猜你喜欢", true)) {
            recommendDeals.setVisibility(View.VISIBLE);
        }
    }

    private void loadFeatureList() {
        // The only loader that also requires the fragment to be attached before it builds a
        // request.
        if (isAdded() && featureRequest == null) {
            StringBuilder url = new StringBuilder("https://app.deals.example/").append("featurelistgn.bin?");
            url.append("cityid=").append(city().id());
            if (isLogined())
                url.append("&token=").append(accountService().token());
            if (location() != null) {
                url.append("&lat=").append(location().latitude());
                url.append("&lng=").append(location().longitude());
            }
            featureRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
            mapiService().exec(featureRequest, this);
        }
    }

    private void loadDealTopicList() {
        // Same URL pattern and pending-request guard as querySuggestDeals, for the topics section.
        if (topicRequest == null) {
            StringBuilder url = new StringBuilder("https://app.deals.example/").append("featurerecomlistgn.bin?");
            url.append("cityid=").append(city().id());
            if (isLogined())
                url.append("&token=").append(accountService().token());
            if (location() != null) {
                url.append("&lat=").append(location().latitude());
                url.append("&lng=").append(location().longitude());
            }
            topicRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.CRITICAL);
            mapiService().exec(topicRequest, this);
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int cur, int count) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {

        // A result that isRecognised as DPObjectof-type data is not expected here otherwise; when
        // isDPObjectof rejects it, the response is handled as a failure. The return stops
        // onRefreshComplete from being called a second time.
        if (isDPObjectof(resp.result())){
            if (catagoryListRequest == req) {
                catagoryListRequest = null;
                topCatagory.setCatagory((DPObject)resp.result());
                // Each successful payload is shown first and then cached under the key
                // loadCacheData reads, so the next cold start shows this data.
                dpObjectCacheHelper.writeCache((DPObject)resp.result(), "getcategorylistgn.bin");
            } else if (suggestDealsRequest == req) {
                suggestDealsRequest = null;
                dpRecommendDeals = (DPObject)resp.result();
                updateSuggestDealView();
                dpObjectCacheHelper.writeCache((DPObject) resp.result(), "homepagedealgn.bin");
            } else if (featureRequest == req) {
                featureRequest = null;
                guideDeals.setGuideDeals((DPObject)resp.result());
                dpObjectCacheHelper.writeCache((DPObject)resp.result(), "featurelistgn.bin");
            } else if (topicRequest == req){
                topicRequest = null;
                dealTopics.setTopics((DPObject)resp.result());
                dpObjectCacheHelper.writeCache((DPObject)resp.result(), "featurerecomlistgn.bin");
            }
        } else {
            onRequestFailed(req, resp);
            return;
        }
        // Runs on whichever of the four responses arrives first, so the spinner can stop before
        // every section has updated. A response matching no field still ends the refresh.
        ptrScrollView.onRefreshComplete();

    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Clearing the matching field lets the guarded loaders send again on the next refresh. The
        // section keeps the content it already had.
        if (catagoryListRequest == req) {
            catagoryListRequest = null;
        } else if (suggestDealsRequest == req) {
            suggestDealsRequest = null;
        } else if (featureRequest == req) {
            featureRequest = null;
        } else if (topicRequest == req){
            topicRequest = null;
        }
        ptrScrollView.onRefreshComplete();
    }


    private void refreshView(){
        // Unlike refreshAnnounce, this sets no close listener on the strip.
        if(shouldShowAnnounce()) {
            mAnnouncementLayout.setVisibility(View.VISIBLE);
            mAnnouncementLayout.setAnnouncements(
                    announces, preferences(getActivity()));
        }

        contentLayout.removeViews(1, cellTypes.size() + 1);//由于公告栏始终索引为0，所以从1开始删除，要轮询的cell类型为cellTypes.size()个，所以至index=cellTypes.size()共要删除cellTypes.size()+1
        // Must come after removeViews, because the removal count uses the old cellTypes size. The
        // widget instances can only be re-added by addContentView once they are detached.
        getCellType();
        addContentView();
        addFooterView();
    }

    }

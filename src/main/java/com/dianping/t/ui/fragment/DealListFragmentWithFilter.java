/*
 * Keeps the current category, region, sort and range plus a screening string, and rebuilds the
 * list when one of them, the city or the position changes. reload aborts any pending search, marks
 * the first page and resets the adapter. The adapter's loading row then calls loadDealList with
 * the next start index. The subclass's first-page answer feeds setNavs, which swaps the current
 * choices for list entries with the same ID, and setNaviTags, which takes the tags once per reset.
 * Bar taps open a dialog or the screening fragment, whose results return through onFilter or
 * onSubmit.
 */
package com.dianping.t.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dialog.filter.FilterDialog;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.dialog.filter.RangeFilterDialog;
import com.dianping.dialog.filter.TwinListFilterDialog;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.t.widget.DealRangeGroup;
import com.dianping.t.widget.FilterBar;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * A paged deal list under a filter bar (category, region, sort, range and the screening tags).
 * The subclass builds the search request in loadDealList(start) and hands the answer to
 * dealAdapter; the first page also brings the filter lists (setNavs). Any filter change reloads
 * from the first page.
 */
public abstract class DealListFragmentWithFilter extends BaseFragment implements AdapterView.OnItemClickListener,
        FilterBar.OnItemClickListener, FilterDialog.OnFilterListener, ExtraFilterFragment.ExtraFilterListener,
        CityConfig.SwitchListener {

    public enum ListType {
        /**
         * DEAL by default; in the code here, listType only picks the statistics event name for
         * item taps.
         */
        DEAL, SEARCH
    }

    /**
     * Always five decimals with no forced leading zero. Example: 31.2 formats as "31.20000" and
     * 0.5 as ".50000".
     */
    public static final DecimalFormat FMT = new DecimalFormat("#.00000");
    /**
     * DEFAULT_SORT and DEFAULT_FILTER are the same object, and all these defaults are
     * AbstractFilterFragment's own objects.
     */
    public static final DPObject DEFAULT_SORT = AbstractFilterFragment.DEFAULT_FILTER;
    public static final DPObject DEFAULT_FILTER = AbstractFilterFragment.DEFAULT_FILTER;
    public static final DPObject DEFAULT_RANGE = AbstractFilterFragment.DEFAULT_RANGE;
    public static final DPObject ALL_CATEGORY = AbstractFilterFragment.ALL_CATEGORY;
    public static final DPObject ALL_REGION = AbstractFilterFragment.ALL_REGION;
    /** Query keys of the launching address that the list sends itself. */
    private static final List<String> OWN_PARAMS = Arrays.asList("category", "categoryid", "parentcategoryid",
            "categoryenname", "parentcategoryenname", "region", "regionid", "parentregionid", "regionenname",
            "parentregionenname", "regiontype", "sort", "filter", "screening", "keyword");

    protected FilterBar filterBar;
    protected PullToRefreshListView listView;
    protected DealAdapter dealAdapter;
    protected MApiRequest searchRequest;
    /**
     * True while the next answer belongs to the first page. Reload and pull-to-refresh set it;
     * this class only ever sets it to true.
     */
    protected boolean isFirstPage = true;
    /**
     * Last position seen. Each new location is compared exactly against it to decide on a reload,
     * and every row gets it for distance.
     */
    protected double latitude;
    protected double longitude;
    protected int accuracy;
    protected String requestId;
    protected String queryId;

    private DPObject currentCategory = ALL_CATEGORY;
    private DPObject currentRegion = ALL_REGION;
    private DPObject currentSort = DEFAULT_SORT;
    private DPObject currentRange = DEFAULT_RANGE;
    private DPObject[] categoryNavs, regionNavs, sortNavs, rangeNavs, naviTags;
    private String extraFilterStr;
    /**
     * Starts true so the first page's tags are taken, and becomes false once setNaviTags has taken
     * them.
     */
    private boolean filterReset = true;
    /**
     * Fallback for an empty list; the answer's EmptyMsg takes precedence.
     */
    private String emptyText;
    private DPObject[] bannerEvents;
    private LinearLayout bannerView;

    /** Adds the filter bar's items. */
    protected abstract void addFilterItems();

    /** Requests the page of deals starting at start. */
    public abstract void loadDealList(int start);

    public ListType listType() {
        return ListType.DEAL;
    }

    protected DealAdapter createDealAdapter() {
        return new DealAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dealAdapter = createDealAdapter();
        // Registered here and removed in onDestroy, so city switches reach the fragment for its
        // whole life.
        cityConfig().addListener(this);
    }

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.deal_list_with_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterBar = (FilterBar) view.findViewById(R.id.filterBar);
        filterBar.setOnItemClickListener(this);
        // Items are added before updateFilterBar, so the labels are set on items that already
        // exist.
        addFilterItems();
        updateFilterBar();
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Repeats reload's abort, but resets through pullToReset and leaves the filter bar
                // as it is.
                if (searchRequest != null) {
                    mapiService().abort(searchRequest, null, true);
                    searchRequest = null;
                }
                isFirstPage = true;
                dealAdapter.pullToReset(true);
            }
        });
        bannerView = new LinearLayout(getActivity());
        bannerView.setOrientation(LinearLayout.VERTICAL);
        // A non-selectable header added before onActivityCreated sets the adapter, which older
        // ListView versions require. It shifts row positions by the header count.
        listView.getRefreshableView().addHeaderView(bannerView, null, false);
        bannerView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Status 0 only seeds the position. The adapter is not set yet, so this call stores the
        // position without reloading.
        onLocationChanged(0, location());
        listView.setAdapter(dealAdapter);
    }

    @Override
    public boolean locationCare() {
        return true;
    }

    /** A new position reloads a list already shown. */
    @Override
    public void onLocationChanged(int status, Location location) {
        // A null location, or exactly the same latitude and longitude, does nothing; a change in
        // accuracy alone does not count.
        if (location == null || (location.latitude() == latitude && location.longitude() == longitude))
            return;
        latitude = location.latitude();
        longitude = location.longitude();
        accuracy = location.accuracy();
        // Before the adapter is attached, the position is only stored, and the first load then
        // uses it.
        if (listView != null && listView.getRefreshableView().getAdapter() != null)
            reload();
    }

    @Override
    public void onCitySwitched(City from, City to) {
        // A city switch drops the choices and lists tied to the old city. The range and its list
        // stay as they are.
        currentCategory = ALL_CATEGORY;
        currentRegion = ALL_REGION;
        currentSort = DEFAULT_SORT;
        categoryNavs = regionNavs = sortNavs = null;
        resetExtraFilter();
        reload();
    }

    @Override
    public void onDestroy() {
        cityConfig().removeListener(this);
        super.onDestroy();
    }

    /** Starts again from the first page. */
    protected void reload() {
        // Aborting first keeps an old answer from landing after the reset. Since loadNextData only
        // loads while searchRequest is null, clearing it lets the first page's request go out.
        if (searchRequest != null) {
            mapiService().abort(searchRequest, null, true);
            searchRequest = null;
        }
        isFirstPage = true;
        updateFilterBar();
        dealAdapter.reset();
    }

    public DPObject getCurrentCategory() {
        return currentCategory;
    }

    public DPObject getCurrentRegion() {
        return currentRegion;
    }

    public DPObject getCurrentSort() {
        return currentSort;
    }

    public DPObject getCurrentRange() {
        return currentRange;
    }

    public void setCurrentRange(DPObject range) {
        currentRange = range;
    }

    /** Shown when the list is empty and the answer brings no EmptyMsg. */
    public void setEmpty(String text) {
        emptyText = text;
    }

    public void setSearchEmpty(String keyword) {
        emptyText = "没有找到与“" + keyword + "”相关的团购，换个关键词试试吧。";
    }

    /** Sets the choices; null (or a negative / empty ID) keeps the current one. */
    public void setSelectedNavs(DPObject category, DPObject region, DPObject sort, String rangeId) {
        if (category != null)
            currentCategory = category;
        if (region != null)
            currentRegion = region;
        if (sort != null)
            currentSort = sort;
        if (!TextUtils.isEmpty(rangeId)) {
            DPObject range = find(rangeNavs, rangeId);
            // A range ID missing from the list is read as a range type number; for example "5"
            // gives rangeTypeToPair(5). A non-numeric ID throws NumberFormatException.
            currentRange = range != null ? range : DealRangeGroup.rangeTypeToPair(Integer.parseInt(rangeId));
        }
        updateFilterBar();
    }

    public void setSelectedNavs(int categoryId, int regionId, String sortId, String rangeId) {
        // Negative IDs and empty sort IDs keep the current choice. An ID not in the loaded list
        // becomes the "all" or default object carrying that ID. Example: categoryId 12 before any
        // list arrives gives ALL_CATEGORY with ID 12, still named 全部分类, which setNavs can later
        // match.
        setSelectedNavs(categoryId < 0 ? null : orId(find(categoryNavs, categoryId), ALL_CATEGORY, categoryId),
                regionId < 0 ? null : orId(find(regionNavs, regionId), ALL_REGION, regionId),
                TextUtils.isEmpty(sortId) ? null : orId(find(sortNavs, sortId), DEFAULT_SORT, sortId), rangeId);
    }

    /** The filter lists of the first page; the current choices are taken from them by ID. */
    public void setNavs(DPObject[] categories, DPObject[] regions, DPObject[] sorts, DPObject[] ranges) {
        categoryNavs = categories;
        regionNavs = regions;
        sortNavs = sorts;
        rangeNavs = ranges;
        // Each choice keeps its own object when the new list has no entry with its ID. Category
        // and region match on integer IDs, sort and range on string IDs.
        currentCategory = or(find(categoryNavs, currentCategory.getInt("ID")), currentCategory);
        currentRegion = or(find(regionNavs, currentRegion.getInt("ID")), currentRegion);
        currentSort = or(find(sortNavs, currentSort.getString("ID")), currentSort);
        currentRange = or(find(rangeNavs, currentRange.getString("ID")), currentRange);
        updateFilterBar();
    }

    private static DPObject find(DPObject[] list, Object id) {
        if (list != null) {
            for (DPObject o : list) {
                // The ID's type picks the comparison: an Integer is matched with getInt, anything
                // else with equals on getString. The first match wins.
                if (id instanceof Integer ? o.getInt("ID") == (Integer) id : id.equals(o.getString("ID")))
                    return o;
            }
        }
        return null;
    }

    private static DPObject or(DPObject found, DPObject other) {
        return found != null ? found : other;
    }

    private static DPObject orId(DPObject found, DPObject all, Object id) {
        if (found != null)
            return found;
        // Only ID is replaced; the name and other fields of the given default remain.
        return id instanceof Integer ? all.edit().putInt("ID", (Integer) id).generate() : all.edit().putString("ID", (String) id).generate();
    }

    private void updateFilterBar() {
        // Calls before the view exists only change fields, and onViewCreated brings the bar up to
        // date.
        if (filterBar == null)
            return;
        filterBar.setItem("category", currentCategory.getString("Name"));
        filterBar.setItem("region", currentRegion.getString("Name"));
        filterBar.setItem("rank", currentSort.getString("Name"));
        filterBar.setItem("range", currentRange.getString("Name"));
        View screening = filterBar.findViewWithTag("screening");
        if (screening != null) {
            // The screening item is highlighted while a screening string is set, and hidden while
            // there are no tags to pick from.
            screening.setSelected(!TextUtils.isEmpty(extraFilterStr));
            screening.setVisibility(isListEmpty(naviTags) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClickItem(Object tag, View target) {
        FilterDialog dlg = null;
        // A kind whose list has not arrived yet opens nothing.
        if ("category".equals(tag) && categoryNavs != null) {
            TwinListFilterDialog twin = new TwinListFilterDialog(getActivity());
            twin.setHeaderItem(ALL_CATEGORY);
            twin.setItems(categoryNavs);
            twin.setSelectedItem(currentCategory);
            dlg = twin;
        } else if ("region".equals(tag) && regionNavs != null) {
            TwinListFilterDialog twin = new TwinListFilterDialog(getActivity());
            twin.setHeaderItem(ALL_REGION);
            twin.setItems(regionNavs);
            twin.setSelectedItem(currentRegion);
            dlg = twin;
        } else if ("rank".equals(tag) && sortNavs != null) {
            ListFilterDialog list = new ListFilterDialog(getActivity());
            list.setItems(sortNavs);
            list.setSelectedItem(currentSort);
            dlg = list;
        } else if ("range".equals(tag) && rangeNavs != null) {
            RangeFilterDialog range = new RangeFilterDialog(getActivity());
            range.setRanges(rangeNavs);
            range.setSelectedRange(currentRange);
            dlg = range;
        } else if ("screening".equals(tag)) {
            ExtraFilterFragment f = ExtraFilterFragment.newInstance(getActivity(), naviTags, extraFilterStr);
            // A null fragment gets no listener; the statistics event is sent either way.
            if (f != null)
                f.setExtraFilterListener(this);
            statisticsEvent("tuan5", "tuan5_filter", "", 0);
        }
        if (dlg != null) {
            dlg.setTag(tag);
            dlg.setOnFilterListener(this);
            dlg.show(target);
        }
    }

    @Override
    public void onFilter(FilterDialog dlg, Object selected) {
        // The dialog stays open when the selection is not a DPObject.
        if (!(selected instanceof DPObject))
            return;
        DPObject item = (DPObject) selected;
        Object tag = dlg.getTag();
        dlg.dismiss();
        // A refused distance sort closes the dialog and leaves the choices unchanged.
        if ("rank".equals(tag) && !checkFilterable(item))
            return;
        // Region is set here because OnRangeFilterItemClick takes no region; the other three go
        // through it.
        if ("region".equals(tag))
            currentRegion = item;
        OnRangeFilterItemClick("range".equals(tag) ? item : currentRange, "category".equals(tag) ? item : currentCategory,
                "rank".equals(tag) ? item : currentSort);
    }

    /** Sorting by distance needs a location. */
    protected boolean checkFilterable(DPObject sort) {
        if ("2".equals(sort.getString("ID")) && location() == null) {
            // The toast is shown here, so onFilter only stops on false.
            showToast("正在定位，此功能暂不可用");
            return false;
        }
        return true;
    }

    /** A choice made in the filter bar: the list reloads with it. */
    public void OnRangeFilterItemClick(DPObject range, DPObject category, DPObject rank) {
        // Only a category change clears the screening string and tags; a new range or sort keeps
        // them.
        if (category.getInt("ID") != currentCategory.getInt("ID"))
            resetExtraFilter();
        currentRange = range;
        currentCategory = category;
        currentSort = rank;
        reload();
    }

    /** The screening tags of the first page, taken once after each reset. */
    public void setNaviTags(DPObject[] tags) {
        // Later pages' tags are ignored until resetExtraFilter sets filterReset again, as a
        // category change or city switch does.
        if (filterReset) {
            filterReset = false;
            naviTags = tags;
            updateFilterBar();
        }
    }

    public String getExtraFilterStr() {
        return extraFilterStr;
    }

    public void setExtraFilterString(String filter) {
        extraFilterStr = filter;
        // Sets the string without reloading; only the bar's highlight follows.
        updateFilterBar();
    }

    public void resetExtraFilter() {
        extraFilterStr = null;
        naviTags = null;
        filterReset = true;
        updateFilterBar();
    }

    @Override
    public void onSubmit(String filter) {
        // Empty and null count the same. Example: "" against null returns early, while "a" against
        // null reloads.
        if (TextUtils.equals(TextUtils.isEmpty(filter) ? null : filter, TextUtils.isEmpty(extraFilterStr) ? null : extraFilterStr))
            return;
        extraFilterStr = filter;
        statisticsEvent("tuan5", "tuan5_filter_done", TextUtils.isEmpty(filter) ? "none" : filter, 0);
        reload();
    }

    /** The launching address's own query parameters (e.g. from a home cell), passed on to the search. */
    protected String getHeaderViewParam() {
        // Pairs are kept as encoded. Example: "categoryid=5&from=home&x" gives "from=home&x". With
        // only own keys the result is an empty string, not null.
        Uri uri = getActivity() == null ? null : getActivity().getIntent().getData();
        if (uri == null || uri.getEncodedQuery() == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (String pair : uri.getEncodedQuery().split("&")) {
            // The key is the part before the first '='; a pair with no '=' is compared whole.
            if (!OWN_PARAMS.contains(pair.split("=")[0]))
                sb.append(sb.length() > 0 ? "&" : "").append(pair);
        }
        return sb.toString();
    }

    protected boolean isListEmpty(Object[] list) {
        return list == null || list.length == 0;
    }

    /** Events shown above the list: 1 a deal list, 2 a guide, 3 a web page. */
    public void setBannerViewData(DPObject[] events) {
        bannerEvents = events;
        // Old banners are removed first. events must be non-null, and bannerView exists only after
        // onViewCreated.
        bannerView.removeAllViews();
        for (final DPObject event : events) {
            TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_1, bannerView, false);
            tv.setText(event.getString("Title"));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBannerClick(event);
                }
            });
            bannerView.addView(tv);
        }
    }

    private void onBannerClick(DPObject event) {
        Intent intent;
        // Any other CellType returns without starting a screen. For type 3, CellData goes into the
        // address without encoding.
        switch (event.getInt("CellType")) {
        case 1:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://deallist"));
            intent.putExtra("categoryid", event.getInt("CellID"));
            intent.putExtra("screening", event.getString("CellData"));
            break;
        case 2:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://guidelist"));
            intent.putExtra("title", event.getString("Title"));
            intent.putExtra("featureid", event.getInt("CellID"));
            break;
        case 3:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuanweb?url=" + event.getString("CellData")));
            break;
        default:
            return;
        }
        startActivity(intent);
    }

    /** Bit 2: the events banner (setBannerViewData). */
    public void setHeadViewType(int type) {
        // Example: type 3 has bit 2 set and shows the banner if events exist, while type 1 hides
        // it. Without events it stays hidden for any type.
        bannerView.setVisibility((type & 2) != 0 && !isListEmpty(bannerEvents) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on any other adapter view using this listener are ignored.
        if (listView == null || parent != listView.getRefreshableView())
            return;
        Object item = parent.getItemAtPosition(position);
        // Only deal rows open the deal page; headers and other row kinds do nothing.
        if (Utils.isDPObjectof(item, "Deal")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
            intent.putExtra("deal", (DPObject) item);
            startActivity(intent);
            statisticsItemClickEvent(parent, (DPObject) item, position, id);
        }
    }

    protected void statisticsItemClickEvent(AdapterView<?> parent, DPObject deal, int position, long id) {
        // Positions count the header views, so subtracting them gives the deal's place among the
        // rows. Example: position 1 with one header is index 0.
        int index = position - listView.getRefreshableView().getHeaderViewsCount();
        statisticsEvent("tuan", listType() == ListType.SEARCH ? "tuan_searchlist_item" : "tuan_list_item", deal.getInt("ID") + "|" + index, 0);
    }

    /** The deals, one page after the other; drawing the loading row asks for the next page. */
    public class DealAdapter extends BaseDPAdapter {

        @Override
        public void loadNextData() {
            // A page is requested only while no search is pending; nextStartIndex comes from
            // BaseDPAdapter.
            if (searchRequest == null)
                loadDealList(nextStartIndex);
        }

        @Override
        protected String emptyMessage() {
            // The answer's own EmptyMsg wins, and emptyText is used when it is empty or null.
            return TextUtils.isEmpty(emptyMsg) ? emptyText : emptyMsg;
        }

        /** A list aggregated by shop: its rows are the shops' deals, in order. */
        public void appendShopAggDealList(DPObject list, String msg) {
            // An aggregated list is appended like any other page.
            appendList(list, msg);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Each data change also ends any pull-to-refresh animation.
            if (listView != null)
                listView.onRefreshComplete();
        }

        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a DealListItem; otherwise a fresh one is
            // inflated.
            DealListItem item = convertView instanceof DealListItem ? (DealListItem) convertView
                    : (DealListItem) LayoutInflater.from(getActivity()).inflate(R.layout.deal_list_item, parent, false);
            // Every row gets the stored latitude and longitude, and whether images load on a
            // mobile network.
            item.setDeal((DPObject) getItem(position), latitude, longitude, Utils.shouldImageInMobileNewwork(getActivity()), 1);
            return item;
        }
    }
}

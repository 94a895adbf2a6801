/*
 * Shows a pull-to-refresh list of cinemas topped by three header rows (a closable banner, a movie
 * guide strip and a filter bar), and loads the cinemas from a remote API in pages of LIMIT.
 * onCreate builds the views, reads the location and requests the movie guide. Drawing the
 * adapter's trailing loading row calls loadNewPage, which requests the banner and the next cinema
 * page. onRequestFinish and onRequestFailed match each response to its request by reference; for
 * cinemas, appendCinemas merges the page and, on the first page, takes the server's region, sort
 * and filter choices. Filter-bar clicks open dialogs whose listener updates the current selection
 * and restarts paging through CinemaAdapter.refresh, while nextStartIndex, isEnd and errorMsg
 * decide what the list's last row shows.
 */
package com.dianping.movie.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dianping.accountservice.AccountListener;
import com.dianping.adapter.BasicAdapter;
import com.dianping.app.DPApplication;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dialog.filter.FilterDialog;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.movie.widget.CinemaFilterBar;
import com.dianping.movie.widget.CinemaListFilterDialog;
import com.dianping.movie.widget.MovieGuideView;
import com.dianping.movie.widget.MovieMainCinemaItem;
import com.dianping.t.R;
import com.dianping.t.factory.WidgetFactory;
import com.dianping.t.model.UserProfile;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.BannerView;
import com.dianping.t.widget.FilterBar;
import com.dianping.util.Log;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the handler for account, location, API, filter-bar, list-click, refresh and scroll
 * callbacks, so all of them share the paging and selection fields below.
 */
public class MovieMainActivity extends BaseNovaActivity implements AccountListener, MApiRequestHandler,
        FilterBar.OnItemClickListener, LocationListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener {

    /**
     * Holds this activity; the adapter uses it for LayoutInflater.
     */
    private Context context;

    private PullToRefreshListView ptrlv;
    private ListView cinemaListView;
    /**
     * The fixed bar lives in the activity layout and the float bar inside the third list header;
     * onScroll shows only one at a time, while updateNavs and the cinema request callbacks always
     * update both together.
     */
    private CinemaFilterBar cinemaListFilterBarFix;
    private CinemaFilterBar cinemaListFilterBarFloat;
    private BannerView bannerView;
    private MovieGuideView movieGuideView;
    private CinemaAdapter cinemaAdapter;

    private View bannerHeaderView;
    private View movieGuideHeaderView;
    private View filterBarHeaderView;

    /**
     * Each request field is non-null only while its request is in flight; the request methods
     * return early when it is set, and the callbacks compare against it by reference and then
     * clear it.
     */
    private MApiRequest bannerRequest;
    private MApiRequest movieGuideRequest;
    private MApiRequest cinemaRequest;

    /**
     * Null means the list's last row shows loading and fetches the next page when drawn; non-null
     * means that row shows this message with a retry action.
     */
    private String errorMsg;
    /**
     * When true the adapter drops the trailing loading/error row, so nothing more is fetched.
     */
    private boolean isEnd;
    private final static int LIMIT = 25;
    /**
     * Start offset for the next cinema request; 0 means the next response replaces the list
     * instead of extending it.
     */
    private int nextStartIndex;

    /**
     * Fallback region with ID 0 and ParentID 0, used when updateNavs gets null or when a wanted
     * region is not in the server's list.
     */
    private DPObject DEFAULT_REGION = new DPObject("Region").edit().putInt("ID", 0).putString("Name", "全部地区")
            .putInt("ParentID", 0).putString("EnName", "0").putString("ParentEnName", "0").putInt("Count", -1)
            .generate();
    private DPObject DEFAULT_SORT = new DPObject("Pair").edit().putString("ID", "1").putString("Name", "默认排序")
            .putInt("Type", 2).generate();
    private DPObject DEFAULT_FILTER = new DPObject("Pair").edit().putString("ID", "0").putString("Name", "全部影院")
            .putInt("Type", 0).generate();

    /**
     * Stay null until the first cinema page arrives; until then onClickItem opens no dialog and
     * filterListener ignores selections.
     */
    private DPObject[] dpRegionNavs;
    private DPObject[] dpSortNavs;
    private DPObject[] dpFilterNavs;

    /**
     * Sent with every cinema request as regionid, parentregionid, sort and filterid.
     */
    private DPObject currentRegion;
    private DPObject currentSort;
    private DPObject currentFilter;
    private FilterDialog dlg;

    /**
     * Pending choices from the server's first page: -1 and empty mean none. While a pending value
     * is set, the getCurrent methods return a minimal object built from it, and setNavs resolves
     * and clears it.
     */
    private int regionId = -1;
    private String sortId;
    private String filterId;

    /**
     * Records which bar is showing so onScroll changes visibility only when the scroll position
     * crosses the threshold.
     */
    private boolean showCinemaFilterBarFix = false;

    private ArrayList<DPObject> cinemaList = new ArrayList<DPObject>();

    /**
     * Set by requestCinemaList when the start offset is 0; appendCinemas reads the navigation
     * lists only while it is true.
     */
    private boolean isFirstPage = true;

    /**
     * Five decimal places for coordinates, e.g. 31.2 becomes "31.20000".
     */
    private final DecimalFormat FMT = new DecimalFormat("#0.00000");

    /**
     * Filled by getMyLocation; while false the cinema request carries no coordinates and cinema
     * items get 0, 0.
     */
    private boolean isLocated = false;
    private double myLatitude = 0;
    private double myLongitude = 0;
    private int myAccuracy = 0;

    // 封面信息
    private DPObject[] dpCellList = null;
    // 是否需要请求封面数据
    private boolean needRequestBanner = true;
    // 是否需要显示封面
    private boolean needShowBanner = true;

    /**
     * loginFlag records that a login was started from the ticket button, so onAccountSwitched can
     * open the tickets page once the user is logged in; onLoginCancel clears it.
     */
    private final int LOGINFLAG_FROM_UNKNOWN = 0;
    private final int LOGINFLAG_FROM_MYMOVIETICKET = 1;

    private int loginFlag = LOGINFLAG_FROM_UNKNOWN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.movie_main_activity);
        setTitle("看电影");

        getTitleBar().addRightViewItem(WidgetFactory.createTitleText(this, "我的电影票"), "Ticket",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        statisticsEvent("movie", "my_movieorder", "", 0);
                        // The flag is set before the login check: if the user is already logged in
                        // it is cleared at once, otherwise it stays set for onAccountSwitched
                        // after login.
                        loginFlag = LOGINFLAG_FROM_MYMOVIETICKET;
                        if (isLogined()) {
                            loginFlag = LOGINFLAG_FROM_UNKNOWN;
                            gotoMyMovieTicket();
                        } else {
                            gotoLogin();
                        }
                    }
                });

        // Start from the defaults; the first cinema page may replace them with the server's
        // current region, sort and filter.
        currentRegion = DEFAULT_REGION;
        currentSort = DEFAULT_SORT;
        currentFilter = DEFAULT_FILTER;

        cinemaListFilterBarFix = (CinemaFilterBar) findViewById(R.id.moviemain_cinemalist_filterbar_fix);
        cinemaListFilterBarFix.addItem("region", DEFAULT_REGION.getString("Name"));
        cinemaListFilterBarFix.addItem("sort", DEFAULT_SORT.getString("Name"));
        cinemaListFilterBarFix.addItem("filter", DEFAULT_FILTER.getString("Name"));
        cinemaListFilterBarFix.setOnItemClickListener(this);

        ptrlv = (PullToRefreshListView) findViewById(R.id.moviemain_cinemalist_ptr);
        ptrlv.setOnRefreshListener(this);
        ptrlv.setOnScrollListener(this);
        cinemaListView = ptrlv.getRefreshableView();
        cinemaListView.setDivider(getResources().getDrawable(R.drawable.list_divider_right_inset));
        cinemaListView.setOnItemClickListener(this);

        bannerHeaderView = LayoutInflater.from(context).inflate(R.layout.moviemain_ptrlv_headerview,
                ptrlv.getRefreshableView(), false);
        // Headers are added as non-selectable rows; their count shifts list positions, which
        // onScroll and onItemClick take into account.
        ptrlv.getRefreshableView().addHeaderView(bannerHeaderView, null, false);

        bannerView = (BannerView) bannerHeaderView.findViewById(R.id.moviemain_bannerview);
        // Stays hidden until a banner response has at least one cell; closing it clears
        // needShowBanner so later banner responses do not show it again.
        bannerView.setVisibility(View.GONE);
        bannerView.setBtnOnCloseListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statisticsEvent("movie", "movie_main_banner_close", "", 0);
                needShowBanner = false;
                bannerView.setVisibility(View.GONE);
            }
        });
        bannerView.setOnBannerClickGA(new BannerView.OnBannerClickGA() {

            @Override
            public void onBannerClick(DPObject cell) {
                statisticsEvent("movie", "movie_main_banner_click", "", 0);
            }
        });

        movieGuideHeaderView = LayoutInflater.from(context).inflate(R.layout.moviemain_ptrlv_headerview2,
                ptrlv.getRefreshableView(), false);
        ptrlv.getRefreshableView().addHeaderView(movieGuideHeaderView, null, false);

        movieGuideView = (MovieGuideView) movieGuideHeaderView.findViewById(R.id.moviemain_movieguide_view);
        movieGuideView.setVisibility(View.GONE);

        filterBarHeaderView = LayoutInflater.from(context).inflate(R.layout.moviemain_ptrlv_headerview3,
                ptrlv.getRefreshableView(), false);
        ptrlv.getRefreshableView().addHeaderView(filterBarHeaderView, null, false);

        cinemaListFilterBarFloat = (CinemaFilterBar) filterBarHeaderView.findViewById(R.id.moviemain_cinemalist_filterbar_float);
        cinemaListFilterBarFloat.addItem("region", DEFAULT_REGION.getString("Name"));
        cinemaListFilterBarFloat.addItem("sort", DEFAULT_SORT.getString("Name"));
        cinemaListFilterBarFloat.addItem("filter", DEFAULT_FILTER.getString("Name"));
        cinemaListFilterBarFloat.setOnItemClickListener(this);

        // Location is read once here and again on each onLocationChanged.
        getMyLocation();

        cinemaAdapter = new CinemaAdapter();
        cinemaListView.setAdapter(cinemaAdapter);

        // Only the movie guide is requested at creation; the banner is requested through
        // loadNewPage.
        requestMovieGuide();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are aborted and cleared so their callbacks do not reach a destroyed
        // activity.
        if (bannerRequest != null) {
            mapiService().abort(bannerRequest, this, true);
            bannerRequest = null;
        }
        if (movieGuideRequest != null) {
            mapiService().abort(movieGuideRequest, this, true);
            movieGuideRequest = null;
        }
        if (cinemaRequest != null) {
            mapiService().abort(cinemaRequest, this, true);
            cinemaRequest = null;
        }

        super.onDestroy();
    }

    private boolean isLocated() {
        return isLocated;
    }

    private void gotoMyMovieTicket() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://mymovieticket"));
        MovieMainActivity.this.startActivity(intent);
    }

    /**
     * Copies the service's current location into the fields; if there is none or decoding fails,
     * the previous values are kept and isLocated is never set back to false.
     */
    private void getMyLocation() {
        DPObject objLoc = DPApplication.instance().locationService().location();
        if (objLoc != null) {
            Location loc = null;
            try {
                loc = objLoc.decodeToObject(Location.DECODER);
            } catch (ArchiveException e) {
                e.printStackTrace();
            }
            if (loc != null) {
                isLocated = true;
                myLatitude = loc.offsetLatitude();
                myLongitude = loc.offsetLongitude();
                myAccuracy = loc.accuracy();
            }
        }
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        getMyLocation();
    }

    @Override
    public boolean locationCare() {
        return true;
    }

    @Override
    public void onAccountSwitched(UserProfile userprofile) {
        if (isLogined() && loginFlag == LOGINFLAG_FROM_MYMOVIETICKET) {
            loginFlag = LOGINFLAG_FROM_UNKNOWN;
            gotoMyMovieTicket();
        }
    }

    private void showBanner() {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.setBanner(dpCellList);
        bannerView.showCloseBtn();
    }

    /**
     * On the first page, reads the server's navigation lists and current choices; a missing choice
     * becomes -1 or "", which setSelectedNavs treats as no change. Then it merges the cinemas.
     * Example: a first response with 25 cinemas, NextStartIndex 25 and IsEnd false leaves 25 rows
     * plus a loading row, and drawing that row requests start=25.
     */
    private void appendCinemas(DPObject result) {
        if (isFirstPage) {
            DPObject[] regions = result.getArray("RegionNavs");
            DPObject[] sorts = result.getArray("SortNavs");
            DPObject[] filters = result.getArray("FilterNavs");

            DPObject selectRegion = result.getObject("CurrentRegion");
            DPObject selectSort = result.getObject("CurrentSort");
            DPObject selectFilter = result.getObject("CurrentFilter");

            int regionId = selectRegion == null ? -1 : selectRegion.getInt("ID");
            String sortId = selectSort == null ? "" : selectSort.getString("ID");
            String filterId = selectFilter == null ? "" : selectFilter.getString("ID");

            setSelectedNavs(regionId, sortId, filterId);
            setNavs(regions, sorts, filters);
        }

        isFirstPage = false;

        DPObject[] cinemas = result.getArray("List");
        if (cinemas != null) {
            // nextStartIndex still holds this request's start here, because it is updated only
            // after the merge.
            if (nextStartIndex == 0) {
                cinemaList.clear();
                cinemaList.addAll(Arrays.asList(cinemas));
            } else {
                cinemaList.addAll(Arrays.asList(cinemas));
            }

            nextStartIndex = result.getInt("NextStartIndex");
            isEnd = result.getBoolean("IsEnd");
            // A page with no cinemas that does not report the end is treated as the end, which
            // stops the loading row from requesting the same offset forever.
            if (!isEnd && cinemas.length == 0) {
                isEnd = true;
            }
        } else {
            isEnd = true;
        }

        // An empty result becomes an error: isEnd goes back to false so the adapter keeps one
        // trailing row, which shows this message, and the offset is reset so a retry starts from
        // 0.
        if (isEnd && cinemaList.size() <= 0) {
            isEnd = false;
            nextStartIndex = 0;
            errorMsg = "您请求的数据不存在";
        }
        cinemaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoginCancel() {
        loginFlag = LOGINFLAG_FROM_UNKNOWN;
    }

    /**
     * A failed banner leaves needRequestBanner true, so the next loadNewPage tries again. A failed
     * cinema request keeps nextStartIndex and isEnd, so a retry asks for the same page.
     */
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == bannerRequest) {
            bannerRequest = null;
        } else if (req == movieGuideRequest) {
            movieGuideView.setVisibility(View.GONE);
            movieGuideRequest = null;
        } else if (req == cinemaRequest) {
            cinemaListFilterBarFix.setEnabled(true);
            cinemaListFilterBarFloat.setEnabled(true);
            ptrlv.onRefreshComplete();
            // Setting errorMsg turns the trailing row into the error view instead of a loading row
            // that would re-request at once.
            errorMsg = resp.message().toString();
            cinemaAdapter.notifyDataSetChanged();
            cinemaRequest = null;
        }
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        Object obj = resp.result();
        if (req == bannerRequest) {
            // Cleared even when the result is not a DPObject, so after one finished banner
            // response the banner is not requested again.
            needRequestBanner = false;
            if (obj instanceof DPObject) {
                dpCellList = ((DPObject) obj).getArray("List");
                if (dpCellList != null && dpCellList.length > 0) {
                    if (needShowBanner) {
                        showBanner();
                    }
                }
            }
            bannerRequest = null;
        } else if (req == movieGuideRequest) {
            if (obj instanceof DPObject) {
                DPObject[] dpMovieOnInfoList = ((DPObject) obj).getArray("List");
                if (dpMovieOnInfoList == null || dpMovieOnInfoList.length == 0) {
                    // 无数据不做任何处理
                } else {
                    movieGuideView.setMovieGuide(dpMovieOnInfoList);
                    movieGuideView.setVisibility(View.VISIBLE);
                }
            }
            movieGuideRequest = null;
        } else if (req == cinemaRequest) {
            cinemaListFilterBarFix.setEnabled(true);
            cinemaListFilterBarFloat.setEnabled(true);
            ptrlv.onRefreshComplete();
            // Any result that is not a CinemaList object leaves the offset unchanged and shows the
            // error row.
            if (Utils.isDPObjectof(obj, "CinemaList")) {
                appendCinemas((DPObject) obj);
            } else {
                errorMsg = "您请求的数据不存在";
                cinemaAdapter.notifyDataSetChanged();
            }
            cinemaRequest = null;
        }
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {

    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The threshold is the index of the last header, the one holding the float bar. If the
        // three headers from onCreate are the only ones, the threshold is 2: with first visible
        // items 0 or 1 the float bar is shown, and from 2 on the fixed bar replaces it. The float
        // bar becomes INVISIBLE rather than GONE, so its row keeps its height.
        if (firstVisibleItem < cinemaListView.getHeaderViewsCount() - 1) {
            if (showCinemaFilterBarFix) {
                showCinemaFilterBarFix = false;
                cinemaListFilterBarFix.setVisibility(View.GONE);
                cinemaListFilterBarFloat.setVisibility(View.VISIBLE);
            }
        } else {
            if (!showCinemaFilterBarFix) {
                showCinemaFilterBarFix = true;
                cinemaListFilterBarFix.setVisibility(View.VISIBLE);
                cinemaListFilterBarFloat.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A pull restarts cinema paging from offset 0 and refetches the movie guide; the banner is
     * requested again only if no banner response has finished yet.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (refreshView.getId() == R.id.moviemain_cinemalist_ptr) {
            cinemaAdapter.refresh();
            requestMovieGuide();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions count the header rows. Other headers and the loading/error row are not Cinema
        // objects, so the type check below skips them.
        if (position <= 0)
            return;

        Object object = adapterView.getItemAtPosition(position);
        if (Utils.isDPObjectof(object, "Cinema")) {
            DPObject dpCinema = (DPObject) object;

            // Cinemas with shows open the cinema page with the whole object attached; the others
            // open the shop page by the nested Shop ID.
            if (dpCinema.getBoolean("HasMovieShow")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://cinema"));
                intent.putExtra("cinema", dpCinema);
                MovieMainActivity.this.startActivity(intent);
            } else {
                Uri uri = Uri.parse("dptuan://shopinfo?shopId=" + dpCinema.getObject("Shop").getInt("ID"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MovieMainActivity.this.startActivity(intent);
            }

            // The label is "shopId|index", where index excludes headers: with three headers,
            // position 5 gives index 2, the third cinema.
            statisticsEvent("movie", "movie_main_item", dpCinema.getObject("Shop").getInt("ID") + "|"
                    + (position - ptrlv.getRefreshableView().getHeaderViewsCount()), 0);
        }
    }

    /**
     * Asks for banner cells for the current city with caching disabled.
     */
    private void requestBanner() {
        if (bannerRequest == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://app.movie.example/");
            sb.append("getmovietuanhomebannermv.bin");
            sb.append("?cityid=").append(city().id());
            bannerRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
            mapiService().exec(bannerRequest, this);
        }
    }

    /**
     * Asks for the movie guide of the current city from start 0 with caching disabled.
     */
    private void requestMovieGuide() {
        if (movieGuideRequest == null) {
            movieGuideRequest = BasicMApiRequest
                    .mapiGet("http://app.movie.example/movieoninfolistmv.bin"
                            + "?start=0&filter=1&cityid=" + city().id() + "&source=moviemain", CacheType.DISABLED);
            mapiService().exec(movieGuideRequest, this);
        }
    }

    /**
     * Builds the page query from the offset, city, optional token, optional coordinates and the
     * current selection. Example: offset 25 with no login and no location gives
     * limit=25&start=25&cityid=…&regionid=…&parentregionid=…&sort=…&filterid=…. Unlike the other
     * two requests it uses normal caching.
     */
    private void requestCinemaList() {
        if (cinemaRequest == null) {
            if (nextStartIndex == 0) {
                isFirstPage = true;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("https://app.movie.example/");
            sb.append("cinemalistmv.bin");
            sb.append("?limit=" + LIMIT);
            sb.append("&start=" + nextStartIndex);
            sb.append("&cityid=" + city().id());
            if (isLogined()) {
                sb.append("&token=" + accountService().token());
            }
            if (isLocated()) {
                sb.append("&lat=" + FMT.format(myLatitude));
                sb.append("&lng=" + FMT.format(myLongitude));
                sb.append("&accuracy=" + myAccuracy);
            }
            sb.append("&regionid=" + currentRegion.getInt("ID"));
            sb.append("&parentregionid=" + currentRegion.getInt("ParentID"));
            sb.append("&sort=" + currentSort.getString("ID"));
            sb.append("&filterid=" + currentFilter.getString("ID"));

            cinemaRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);

            mapiService().exec(cinemaRequest, this);
            // Both filter bars stay disabled until this request finishes or fails, so the
            // selection cannot change mid-request.
            cinemaListFilterBarFix.setEnabled(false);
            cinemaListFilterBarFloat.setEnabled(false);
        }
    }

    /**
     * Returns true only when a new cinema request was started; the banner part runs on every call
     * until a banner response has finished.
     */
    private boolean loadNewPage() {
        boolean changed = false;
        if (needRequestBanner) {
            // Allows a banner arriving from this request to be shown even if an earlier one was
            // closed.
            needShowBanner = true;
            requestBanner();
        }

        if (!isEnd && cinemaRequest == null) {
            // Cleared so the trailing row shows loading rather than the previous error.
            errorMsg = null;
            requestCinemaList();
            changed = true;
        }
        return changed;
    }

    /**
     * The adapter shows one row per cinema, plus a trailing row while isEnd is false. That row
     * maps to BasicAdapter's LOADING or ERROR marker depending on errorMsg.
     */
    class CinemaAdapter extends BasicAdapter {

        /**
         * Aborts any page in flight and resets paging, so the next response replaces the list. The
         * old rows stay visible until that response arrives, because cinemaList is cleared only in
         * appendCinemas.
         */
        public void refresh() {
            if (cinemaRequest != null) {
                mapiService().abort(cinemaRequest, null, true);
                cinemaRequest = null;
            }

            isEnd = false;
            nextStartIndex = 0;
            errorMsg = null;
            loadNewPage();
        }

        @Override
        public int getCount() {
            // For example, 25 cinemas with more to come give 26 rows.
            return isEnd ? cinemaList.size() : cinemaList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < cinemaList.size() ? cinemaList.get(position) : (errorMsg == null ? LOADING : ERROR);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Drawing the loading row is what starts the next page; loadNewPage's check that no cinema
         * request is in flight prevents duplicate requests when the row is drawn more than once.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object item = getItem(position);
            if (Utils.isDPObjectof(item, "Cinema")) {
                MovieMainCinemaItem cinemaItem = null;
                // A recycled view is reused only when it is already a cinema item; any other view
                // is discarded and a new one is inflated.
                if (view instanceof MovieMainCinemaItem) {
                    cinemaItem = (MovieMainCinemaItem) view;
                } else {
                    cinemaItem = null;
                    view = null;
                }
                if (view == null) {
                    cinemaItem = (MovieMainCinemaItem) LayoutInflater.from(context).inflate(
                            R.layout.moviemain_cinema_item, parent, false);
                    view = cinemaItem;
                }

                // The current filter's ID must be a decimal integer string, or Integer.valueOf
                // throws NumberFormatException. It may come from a pending filterId.
                int filterId = Integer.valueOf(getCurrentFilter().getString("ID"));
                if (isLocated) {
                    cinemaItem.setCinema((DPObject) item, myLatitude, myLongitude, filterId);
                } else {
                    cinemaItem.setCinema((DPObject) item, 0, 0, filterId);
                }
            } else if (item == LOADING) {
                if (errorMsg == null) {
                    loadNewPage();
                }

                view = getLoadingView(parent, view);
            } else {
                // Retry clears the error and redraws; the redrawn trailing row is then the loading
                // row, which calls loadNewPage.
                view = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {

                    @Override
                    public void loadRetry(View view) {
                        errorMsg = null;
                        notifyDataSetChanged();
                    }
                }, parent, view);
            }
            return view;
        }
    }

    /**
     * A null argument falls back to the matching default. The type checks run after the fields are
     * assigned, so a wrong type is already stored when the exception is thrown. Both bars are then
     * relabelled with the selected names.
     */
    public void updateNavs(DPObject region, DPObject sort, DPObject filter) {
        if (region != null) {
            currentRegion = region;
        } else {
            currentRegion = DEFAULT_REGION;
        }

        if (sort != null) {
            currentSort = sort;
        } else {
            currentSort = DEFAULT_SORT;
        }

        if (filter != null) {
            currentFilter = filter;
        } else {
            currentFilter = DEFAULT_FILTER;
        }

        if (!isDPObjectof(currentRegion, "Region")) {
            throw new IllegalArgumentException("argument {0} must be Region");
        }
        if (!isDPObjectof(currentSort, "Pair")) {
            throw new IllegalArgumentException("argument {1} must be Pair");
        }
        if (!isDPObjectof(currentFilter, "Pair")) {
            throw new IllegalArgumentException("argument {1} must be Pair");
        }

        cinemaListFilterBarFix.setItem("region", currentRegion.getString("Name"));
        cinemaListFilterBarFix.setItem("sort", currentSort.getString("Name"));
        cinemaListFilterBarFix.setItem("filter", currentFilter.getString("Name"));

        cinemaListFilterBarFloat.setItem("region", currentRegion.getString("Name"));
        cinemaListFilterBarFloat.setItem("sort", currentSort.getString("Name"));
        cinemaListFilterBarFloat.setItem("filter", currentFilter.getString("Name"));
    }

    public DPObject getCurrentRegion() {
        // A pending region above 0 yields a minimal Region with only ID and ParentID 0; a pending
        // region of 0 falls through to currentRegion.
        if (regionId > 0) {
            return new DPObject("Region").edit().putInt("ID", regionId).putInt("ParentID", 0).generate();
        } else {
            return currentRegion == null ? DEFAULT_REGION : currentRegion;
        }
    }

    public void setCurrentRegion(DPObject region) {
        // Validates before assigning, so a rejected argument leaves currentRegion unchanged.
        if (!isDPObjectof(region, "Region")) {
            throw new IllegalArgumentException("argument must be region");
        }
        this.currentRegion = region;
    }

    public DPObject getCurrentSort() {
        // A pending sort yields a Pair that carries only its ID.
        if (!TextUtils.isEmpty(sortId)) {
            return new DPObject("Pair").edit().putString("ID", sortId).generate();
        } else {
            return currentSort == null ? DEFAULT_SORT : currentSort;
        }
    }

    public void setCurrentSort(DPObject sort) {
        if (!isDPObjectof(sort, "Pair")) {
            throw new IllegalArgumentException("argument must be pair");
        }
        this.currentSort = sort;
    }

    public DPObject getCurrentFilter() {
        // A pending filter yields a Pair that carries only its ID.
        if (!TextUtils.isEmpty(filterId)) {
            return new DPObject("Pair").edit().putString("ID", filterId).generate();
        } else {
            return currentFilter == null ? DEFAULT_FILTER : currentFilter;
        }
    }

    public void setCurrentFilter(DPObject filter) {
        if (!isDPObjectof(filter, "Pair")) {
            throw new IllegalArgumentException("argument must be pair");
        }
        this.currentFilter = filter;
    }

    /**
     * Records each server choice that differs from the current one as pending and returns whether
     * any was recorded. Sort "2" is recorded only when a location is known. For example, a server
     * sort of "2" without a location keeps the current sort.
     */
    public boolean setSelectedNavs(int regionId, String sortId, String filterId) {
        boolean reload = false;
        if (regionId >= 0 && regionId != getCurrentRegion().getInt("ID")) {
            this.regionId = regionId;
            reload = true;
        }
        if (!TextUtils.isEmpty(sortId) && !sortId.equals(getCurrentSort().getString("ID"))) {
            if ("2".equals(sortId)) {// 离商圈距离排序
                if (location() != null) {
                    this.sortId = sortId;
                    reload = true;
                }
            } else {
                this.sortId = sortId;
                reload = true;
            }
        }
        if (!TextUtils.isEmpty(filterId) && !filterId.equals(getCurrentFilter().getString("ID"))) {
            this.filterId = filterId;
            reload = true;
        }
        return reload;
    }

    /**
     * Stores the lists, with null replaced by an empty array, and checks only the first element's
     * type. It then resolves each selection: the pending ID, or else the current ID, is looked up
     * in the server list. A match adopts the server's own object, so the dialogs' selected item
     * and filterListener's reference checks compare the same instances; no match falls back to the
     * default. Either way the pending value is cleared.
     */
    private void setNavs(DPObject[] regions, DPObject[] sorts, DPObject[] filters) {
        if (regions == null) {
            regions = new DPObject[0];
        }
        if (sorts == null) {
            sorts = new DPObject[0];
        }
        if (filters == null) {
            filters = new DPObject[0];
        }

        dpRegionNavs = regions;
        dpSortNavs = sorts;
        dpFilterNavs = filters;

        if (dpRegionNavs.length > 0 && !isDPObjectof(dpRegionNavs[0], "Region")) {
            throw new IllegalArgumentException("argument {0} must be Region array");
        }
        if (dpSortNavs.length > 0 && !isDPObjectof(dpSortNavs[0], "Pair")) {
            throw new IllegalArgumentException("argument {1} must be Pair array");
        }
        if (dpFilterNavs.length > 0 && !isDPObjectof(dpFilterNavs[0], "Pair")) {
            throw new IllegalArgumentException("argument {1} must be Pair array");
        }

        // No pending region, so the current region's ID is looked up instead.
        if (regionId < 0) {
            regionId = getCurrentRegion().getInt("ID");
        }
        if (regionId >= 0) {
            for (DPObject region : regions) {
                if (regionId == region.getInt("ID")) {
                    currentRegion = region;
                    regionId = -1;
                    break;
                }
            }
            // Example: a current region of ID 0 that is absent from the server's list falls back
            // to DEFAULT_REGION.
            if (regionId >= 0) {
                currentRegion = DEFAULT_REGION;
                regionId = -1;
            }
        }

        // No pending sort, so the current sort's ID is looked up instead.
        if (TextUtils.isEmpty(sortId)) {
            sortId = getCurrentSort().getString("ID");
        }
        if (!TextUtils.isEmpty(sortId)) {
            for (DPObject sort : sorts) {
                if (sort.getString("ID").equals(sortId)) {
                    currentSort = sort;
                    sortId = null;
                    break;
                }
            }
            if (!TextUtils.isEmpty(sortId)) {
                currentSort = DEFAULT_SORT;
                sortId = null;
            }
        }

        // No pending filter, so the current filter's ID is looked up instead.
        if (TextUtils.isEmpty(filterId)) {
            filterId = getCurrentFilter().getString("ID");
        }
        if (!TextUtils.isEmpty(filterId)) {
            for (DPObject filter : filters) {
                if (filter.getString("ID").equals(filterId)) {
                    currentFilter = filter;
                    filterId = null;
                    break;
                }
            }
            if (!TextUtils.isEmpty(filterId)) {
                currentFilter = DEFAULT_FILTER;
                filterId = null;
            }
        }

        updateNavs(currentRegion, currentSort, currentFilter);
    }

    /**
     * The dialog's tag selects which choice changes. Selections arriving before the lists are
     * loaded, or of the wrong type, are ignored without dismissing the dialog.
     */
    final FilterDialog.OnFilterListener filterListener = new FilterDialog.OnFilterListener() {

        @Override
        public void onFilter(FilterDialog dlg, Object filter) {
            if ("region".equals(dlg.getTag())) {
                if (dpRegionNavs == null || !isDPObjectof(filter, "Region")) {
                    return;
                }
                if (currentRegion != filter) {
                    currentRegion = (DPObject) filter;
                }
            }
            if ("sort".equals(dlg.getTag())) {
                if (dpSortNavs == null || !isDPObjectof(filter, "Pair")) {
                    return;
                }
                // Sort "2" without a location shows a toast in checkSortable and closes the dialog
                // with the selection unchanged and no reload.
                if (!checkSortable(MovieMainActivity.this, (DPObject) filter)) {
                    dlg.dismiss();
                    return;
                }
                // The reference check only decides whether the statistics event fires; the refresh
                // below runs even when the same item is chosen again.
                if (currentSort != filter) {
                    currentSort = (DPObject) filter;

                    statisticsEvent("movie", "movie_main_navi_sort", currentSort.getString("Name"), 0);
                }
            }
            if ("filter".equals(dlg.getTag())) {
                if (dpFilterNavs == null || !isDPObjectof(filter, "Pair")) {
                    return;
                }
                if (currentFilter != filter) {
                    currentFilter = (DPObject) filter;

                    statisticsEvent("movie", "movie_main_navi_filter", currentFilter.getString("Name"), 0);
                }
            }
            updateNavs(currentRegion, currentSort, currentFilter);
            dlg.dismiss();
            // Relabels the bars, then restarts paging from offset 0 with the new selection.
            cinemaAdapter.refresh();
        }
    };

    /**
     * Either bar routes here with its item tag; each dialog opens on the clicked view with the
     * current choice preselected, and the last one opened is kept in dlg.
     */
    @Override
    public void onClickItem(Object tag, View view) {
        if ("region".equals(tag)) {
            if (dpRegionNavs != null) {
                dlg = new CinemaListFilterDialog(this, true);
                dlg.setTag(tag);
                ((CinemaListFilterDialog) dlg).setItems(dpRegionNavs);
                ((CinemaListFilterDialog) dlg).setSelectedItem(currentRegion);
                dlg.setOnFilterListener(filterListener);
                dlg.show(view);

                statisticsEvent("movie", "movie_main_navi_region", "", 0);
            }
        } else if ("sort".equals(tag)) {
            if (dpSortNavs != null) {
                dlg = new ListFilterDialog(this);
                dlg.setTag(tag);
                ((ListFilterDialog) dlg).setItems(dpSortNavs);
                ((ListFilterDialog) dlg).setSelectedItem(currentSort);
                dlg.setOnFilterListener(filterListener);
                dlg.show(view);
            }
        } else if ("filter".equals(tag)) {
            if (dpFilterNavs != null) {
                dlg = new ListFilterDialog(this);
                dlg.setTag(tag);
                ((ListFilterDialog) dlg).setItems(dpFilterNavs);
                ((ListFilterDialog) dlg).setSelectedItem(currentFilter);
                dlg.setOnFilterListener(filterListener);
                dlg.show(view);
            }
        }
    }

    /**
     * Only sort ID "2" needs a location; without one it shows a toast and returns false. A null
     * filter or any other ID passes.
     */
    static boolean checkSortable(BaseNovaActivity activity, DPObject filter) {
        boolean check = true;
        if (filter != null && "2".equals(filter.getString("ID"))) {
            if (activity.location() == null) {
                Toast.makeText(activity, "正在定位，此功能暂不可用", Toast.LENGTH_SHORT).show();
                check = false;
            }
        }
        return check;
    }

    /**
     * If an intent URI was passed as next_redirect_, it is launched before closing. Its component
     * and selector are cleared, so it is resolved only by its other fields, and the URI read/write
     * grant flags are removed. A parse failure is logged and closing continues.
     */
    @Override
    public void finish() {
        String next_redirect = getIntent().getStringExtra("next_redirect_");
        if (!TextUtils.isEmpty(next_redirect)) {
            try {
                Intent intent = Intent.parseUri(next_redirect, Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                startActivity(intent);
            } catch (URISyntaxException e) {
                Log.e("MovieMainActivity finish ", e.getLocalizedMessage());
            }
        }
        super.finish();
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 100);
    }

    /**
     * Returns false for every right swipe passed in.
     */
    @Override
    protected boolean swipeRight(MotionEvent e1) {
        return false;
    }
}

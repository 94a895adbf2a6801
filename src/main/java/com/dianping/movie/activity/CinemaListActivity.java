/*
 * The cinemas of the user's city that show one movie (the extra "movie", from the movie list and
 * the movie guide): cinemalistmv.bin with the movie's id, paged in the movie main page's cinema
 * rows, under its filter bar of region, sort and filter, whose choices come with each answer; as
 * on the movie main page, sorting by distance waits for a location. A row opens that cinema's show
 * times of the movie.
 */
package com.dianping.movie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dialog.filter.FilterDialog;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.model.Location;
import com.dianping.movie.widget.CinemaFilterBar;
import com.dianping.movie.widget.CinemaListFilterDialog;
import com.dianping.movie.widget.MovieMainCinemaItem;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.FilterBar;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

/**
 * The activity is its own request handler, filter-bar listener, panel listener and row-click
 * listener. Paging flows from Adapter.loadNextData into requestCinemas. Each answer appends rows
 * and also replaces navs and the three current choices, which the next request sends back.
 */
public class CinemaListActivity extends BaseNovaActivity implements MApiRequestHandler, FilterBar.OnItemClickListener,
        FilterDialog.OnFilterListener, AdapterView.OnItemClickListener {

    private DPObject movie;
    private CinemaFilterBar filterBar;
    private Adapter adapter;
    /**
     * Non-null while a page request is out. requestCinemas ignores calls while it is set, so at
     * most one page loads at a time.
     */
    private MApiRequest cinemaRequest;
    /** The last answer, with its RegionNavs, SortNavs and FilterNavs; null until the first. */
    private DPObject navs;
    /**
     * The applied region, sort and filter. They are taken from each answer's Current fields and
     * changed by onFilter, and all three are set whenever navs is.
     */
    private DPObject currentRegion;
    private DPObject currentSort;
    private DPObject currentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        movie = getIntent().getParcelableExtra("movie");
        // Without the movie there is nothing to list, so the screen closes before any view is set
        // up.
        if (movie == null) {
            finish();
            return;
        }
        setContentView(R.layout.movie_main_activity);
        setTitle(movie.getString("Name"));

        // These tags are what onClickItem and onFilter compare against to tell the three panels
        // apart.
        filterBar = (CinemaFilterBar) findViewById(R.id.moviemain_cinemalist_filterbar_fix);
        filterBar.addItem("region", "全部地区");
        filterBar.addItem("sort", "默认排序");
        filterBar.addItem("filter", "全部影院");
        filterBar.setOnItemClickListener(this);
        filterBar.setVisibility(View.VISIBLE);

        ListView listView = ((PullToRefreshListView) findViewById(R.id.moviemain_cinemalist_ptr)).getRefreshableView();
        listView.setOnItemClickListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        if (cinemaRequest != null) {
            // Aborting ends the outstanding page request together with the screen.
            mapiService().abort(cinemaRequest, this, true);
            cinemaRequest = null;
        }
        super.onDestroy();
    }

    private void requestCinemas(int start) {
        if (cinemaRequest != null)
            return;
        StringBuilder sb = new StringBuilder("https://app.movie.example/cinemalistmv.bin?movieid=").append(movie.getInt("ID"));
        sb.append("&limit=25&start=").append(start).append("&cityid=").append(city().id());
        if (isLogined())
            sb.append("&token=").append(accountService().token());
        // When a location is known it is sent as its offset coordinates, the same pair the rows
        // are drawn against.
        Location loc = location();
        if (loc != null)
            sb.append("&lat=").append(loc.offsetLatitude()).append("&lng=").append(loc.offsetLongitude());
        // The first request sends no filter values, so the server's defaults apply. Later requests
        // send the choices held since the last answer: region as its ID and ParentID, sort and
        // filter as string IDs.
        if (navs != null)
            sb.append("&regionid=").append(currentRegion.getInt("ID")).append("&parentregionid=").append(currentRegion.getInt("ParentID"))
                    .append("&sort=").append(currentSort.getString("ID")).append("&filterid=").append(currentFilter.getString("ID"));
        cinemaRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
        mapiService().exec(cinemaRequest, this);
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Answers to any other request are ignored.
        if (req == cinemaRequest) {
            cinemaRequest = null;
            // The whole answer is kept. It is handed to the adapter as the page and also feeds the
            // filter panels.
            navs = (DPObject) resp.result();
            // The server's current choices replace the local ones, so the bar shows the names the
            // server echoes back.
            currentRegion = navs.getObject("CurrentRegion");
            currentSort = navs.getObject("CurrentSort");
            currentFilter = navs.getObject("CurrentFilter");
            filterBar.setItem("region", currentRegion.getString("Name"));
            filterBar.setItem("sort", currentSort.getString("Name"));
            filterBar.setItem("filter", currentFilter.getString("Name"));
            adapter.appendList(navs, null);
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == cinemaRequest) {
            cinemaRequest = null;
            // On failure the adapter gets no data, only the message's content.
            adapter.appendList(null, resp.message().content());
        }
    }

    @Override
    public void onClickItem(Object tag, View view) {
        // Before the first answer there are no choices to show, so taps on the bar do nothing.
        if (navs == null)
            return;
        FilterDialog dlg;
        // Regions use CinemaListFilterDialog. Sort and filter both use a ListFilterDialog, filled
        // from SortNavs or FilterNavs by tag.
        if ("region".equals(tag)) {
            dlg = new CinemaListFilterDialog(this, true);
            ((CinemaListFilterDialog) dlg).setItems(navs.getArray("RegionNavs"));
            ((CinemaListFilterDialog) dlg).setSelectedItem(currentRegion);
        } else {
            dlg = new ListFilterDialog(this);
            ((ListFilterDialog) dlg).setItems(navs.getArray("sort".equals(tag) ? "SortNavs" : "FilterNavs"));
            ((ListFilterDialog) dlg).setSelectedItem("sort".equals(tag) ? currentSort : currentFilter);
        }
        // onFilter has only the dialog to go by, so the tag carries the bar item's name there.
        dlg.setTag(tag);
        dlg.setOnFilterListener(this);
        dlg.show(view);
    }

    @Override
    public void onFilter(FilterDialog dlg, Object selected) {
        // Any tag other than region or sort counts as the filter.
        if ("region".equals(dlg.getTag())) {
            currentRegion = (DPObject) selected;
        } else if ("sort".equals(dlg.getTag())) {
            // If checkSortable refuses the sort, the panel closes and the old sort and current
            // rows stay.
            if (!MovieMainActivity.checkSortable(this, (DPObject) selected)) {
                dlg.dismiss();
                return;
            }
            currentSort = (DPObject) selected;
        } else {
            currentFilter = (DPObject) selected;
        }
        dlg.dismiss();
        // A page still loading was requested with the old choices, so it is aborted before the
        // list restarts. Otherwise requestCinemas would refuse new requests while it stays set.
        if (cinemaRequest != null) {
            mapiService().abort(cinemaRequest, this, true);
            cinemaRequest = null;
        }
        adapter.reset();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Rows that are not Cinema objects do nothing on tap.
        if (Utils.isDPObjectof(item, "Cinema")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://cinema"));
            intent.putExtra("cinema", (DPObject) item);
            intent.putExtra("movieid", movie.getInt("ID"));
            startActivity(intent);
        }
    }

    class Adapter extends BaseDPAdapter {
        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is already a MovieMainCinemaItem.
            MovieMainCinemaItem item = convertView instanceof MovieMainCinemaItem ? (MovieMainCinemaItem) convertView
                    : (MovieMainCinemaItem) getLayoutInflater().inflate(R.layout.moviemain_cinema_item, parent, false);
            Location loc = location();
            // Without a location, 0,0 is passed as the user's position. currentFilter is set here
            // because rows exist only after an answer.
            item.setCinema((DPObject) getItem(position), loc == null ? 0 : loc.offsetLatitude(),
                    loc == null ? 0 : loc.offsetLongitude(), Integer.parseInt(currentFilter.getString("ID")));
            return item;
        }

        @Override
        public void loadNextData() {
            // nextStartIndex comes from BaseDPAdapter and becomes the start of the next page.
            requestCinemas(nextStartIndex);
        }
    }
}

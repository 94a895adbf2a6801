/*
 * Shows a paged, pull-to-refresh list of movie entries fetched through the MApi service, under one
 * of two filter values: 1 for the hot button and 2 for the upcoming button. The adapter drives
 * paging. Each time the list draws its trailing loading row, getView calls loadNewPage, which
 * sends one request starting at nextStartIndex. onRequestFinish then appends the page and updates
 * the paging fields, while onRequestFailed stores the message so the trailing row becomes a retry
 * view. Only one request is in flight at a time, held in movieOnInfoRequest, and every finish,
 * failure or abort path sets it back to null.
 */
package com.dianping.movie.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.movie.widget.MovieOnInfoItem;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.dianping.movie.constant.MovieConstant;

import java.util.ArrayList;
import java.util.Arrays;

public class MovieListActivity extends BaseNovaActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, MApiRequestHandler {

    /**
     * Page size, sent as the limit parameter on every request.
     */
    static final int LIMIT = 25;

    private Context context;
    private Button movieOnInfoStatusHot;
    private Button movieOnInfoStatusUpComing;
    private PullToRefreshListView movieOnInfoListView;
    private FrameLayout emptyView;
    private TextView emptyTV;
    private MovieOnInfoAdapter movieOnInfoAdapter;

    /**
     * The one pending list request, or null; while it is non-null, requestMovieOnInfoList and
     * loadNewPage send nothing.
     */
    private MApiRequest movieOnInfoRequest;
    /**
     * Either 1 or 2, set by the two buttons; it is sent as the filter parameter and also passed to
     * each item view.
     */
    private int movieOnInfoFilter;
    private ArrayList<DPObject> movieOnInfoList = new ArrayList<DPObject>();

    private String errorMsg;
    private String emptyMsg;
    /**
     * When true, the adapter drops its trailing loading/error row, so no further page is
     * requested.
     */
    private boolean isEnd;
    private int recordCount;
    /**
     * Offset for the next page; when it is zero, the next result replaces the list instead of
     * being appended to it.
     */
    private int nextStartIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movie_list_activity);
        context = this;

        movieOnInfoStatusHot = (Button) findViewById(R.id.movieoninfo_status_hot);
        movieOnInfoStatusUpComing = (Button) findViewById(R.id.movieoninfo_status_upcoming);
        movieOnInfoStatusHot.setOnClickListener(this);
        movieOnInfoStatusUpComing.setOnClickListener(this);
        // Hot starts selected and no request is sent here; the first page loads when the adapter
        // first draws its loading row.
        movieOnInfoFilter = MovieConstant.MOVIEONINFOFILTER_HOT;
        movieOnInfoStatusHot.setSelected(true);
        movieOnInfoStatusUpComing.setSelected(false);

        movieOnInfoListView = (PullToRefreshListView) findViewById(R.id.movieoninfo_list);
        emptyView = (FrameLayout)findViewById(R.id.movieoninfo_empty);
        // The empty view appears only when the adapter count is zero, which needs isEnd to be true
        // and the list to be empty.
        movieOnInfoListView.setEmptyView(emptyView);
        movieOnInfoListView.setOnItemClickListener(this);
        movieOnInfoListView.setOnRefreshListener(this);
        movieOnInfoListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.moviechannel_listview_divider_right_inset));

        movieOnInfoAdapter = new MovieOnInfoAdapter();
        movieOnInfoListView.setAdapter(movieOnInfoAdapter);
    }

    @Override
    public void onDestroy() {
        if (movieOnInfoRequest != null) {
            // Aborting here keeps callbacks for this request from reaching the activity after it
            // is destroyed.
            mapiService().abort(movieOnInfoRequest, this, true);
            movieOnInfoRequest = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean swipeRight(MotionEvent e) {
        return false;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.movieoninfo_status_hot) {
            changeToMovieOnInfoStatusHot();
        } else if(viewId == R.id.movieoninfo_status_upcoming) {
            changeToMovieOnInfoStatusUpComing();
        }
    }

    private void changeToMovieOnInfoStatusHot() {
        // Tapping the already-selected button does nothing, so there is no reset and no statistics
        // event.
        if (movieOnInfoFilter != MovieConstant.MOVIEONINFOFILTER_HOT) {
            movieOnInfoFilter = MovieConstant.MOVIEONINFOFILTER_HOT;
            movieOnInfoStatusHot.setSelected(true);
            movieOnInfoStatusUpComing.setSelected(false);
            // reset clears the list and aborts any pending request; the redraw then shows the
            // loading row, which fetches the first page under the new filter.
            movieOnInfoAdapter.reset();
            statisticsEvent("movie", "movie_movielist_hot", "", 0);
        }
    }

    private void changeToMovieOnInfoStatusUpComing() {
        if (movieOnInfoFilter != MovieConstant.MOVIEONINFOFILTER_UPCOMING) {
            movieOnInfoFilter = MovieConstant.MOVIEONINFOFILTER_UPCOMING;
            movieOnInfoStatusHot.setSelected(false);
            movieOnInfoStatusUpComing.setSelected(true);
            movieOnInfoAdapter.reset();
            statisticsEvent("movie", "movie_movielist_future", "", 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is ignored and the statistics label uses position - 1, so the first movie row
        // is taken to sit at position 1.
        if (position > 0) {
            Object item = parent.getItemAtPosition(position);
            if (Utils.isDPObjectof(item, "MovieOnInfo")) {
                DPObject dpMovieOnInfo = (DPObject)item;
                boolean hasMovieShow = dpMovieOnInfo.getBoolean("HasMovieShow");
                int flag = dpMovieOnInfo.getInt("Flag");
                DPObject dpMovie = dpMovieOnInfo.getObject("Movie");

                // Movies with shows open the cinema list and the rest open movie detail; both
                // intents carry the same movie, show flag (as 1 or 0) and Flag extras.
                if (hasMovieShow) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://cinemalist"));
                    intent.putExtra("movie", dpMovie);
                    intent.putExtra("hasmovieshow", hasMovieShow ? 1 : 0);
                    intent.putExtra("flag", flag);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://moviedetail"));
                    intent.putExtra("movie", dpMovie);
                    intent.putExtra("hasmovieshow", hasMovieShow ? 1 : 0);
                    intent.putExtra("flag", flag);
                    startActivity(intent);
                }
                // The label joins the movie ID and the zero-based row, e.g. ID 42 tapped at
                // position 3 gives "42|2".
                statisticsEvent("movie", "movie_movielist_item", dpMovie.getInt("ID") + "|" + (position-1), 0);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (refreshView.getId() == R.id.movieoninfo_list) {
            movieOnInfoAdapter.refresh();
        }
    }

    private void requestMovieOnInfoList(int nextStartIndex, int filter) {
        // A call made while another request is pending is dropped, not queued.
        if (movieOnInfoRequest == null) {
            String startQuery = "?start=" + nextStartIndex;
            String filterQuery = "&filter=" + filter;
            String cityQuery = "&cityid=" + city().id();
            movieOnInfoRequest = BasicMApiRequest.mapiGet("http://app.movie.dianping.com/movieoninfolistmv.bin"
                    + startQuery + "&limit=" + LIMIT + filterQuery + cityQuery, CacheType.DISABLED);
            mapiService().exec(movieOnInfoRequest, this);
        }
    }

    private void appendMovieOnInfos(DPObject result) {
        DPObject[] movieOnInfos = result.getArray("List");
        if(movieOnInfos != null) {
            // A page fetched from start zero (first load or refresh) replaces the list, so rows
            // kept during a refresh stay visible until this point.
            if (nextStartIndex == 0) {
                movieOnInfoList.clear();
                movieOnInfoList.addAll(Arrays.asList(movieOnInfos));
            } else {
                movieOnInfoList.addAll(Arrays.asList(movieOnInfos));
            }
            nextStartIndex = result.getInt("NextStartIndex");
            isEnd = result.getBoolean("IsEnd");
            emptyMsg = result.getString("EmptyMsg");
            recordCount = result.getInt("RecordCount");

            // A page marked not final but holding zero items would leave the loading row in place,
            // and every redraw would request again; forcing isEnd stops that loop.
            if (isEnd == false && movieOnInfos.length == 0) {
                isEnd = true;
            }
        } else {
            isEnd = true;
        }
        // When the final page leaves the list empty, the empty view's children are removed, so it
        // shows as a bare frame.
        if (isEnd && movieOnInfoList.size() <= 0 && emptyView != null) {
            emptyView.removeAllViews();
        }
        movieOnInfoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestStart(MApiRequest req) { }

    @Override
    public void onRequestProgress(MApiRequest req, int progress, int total) { }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        Object obj = response.result();
        // Matching by identity ignores responses to requests that were aborted and replaced.
        if (request == movieOnInfoRequest) {
            // Results that are not a DPObject change no list data and show the error row; the
            // request slot is still cleared below.
            movieOnInfoListView.onRefreshComplete();
            if (obj instanceof DPObject) {
                appendMovieOnInfos((DPObject) obj);
            } else {
                errorMsg = "您请求的数据不存在";
                movieOnInfoAdapter.notifyDataSetChanged();
            }
            movieOnInfoRequest = null;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == movieOnInfoRequest) {
            movieOnInfoListView.onRefreshComplete();
            // A non-null errorMsg turns the trailing row from LOADING into ERROR, which stops
            // getView from requesting again until retry clears it.
            errorMsg = resp.message().toString();
            movieOnInfoAdapter.notifyDataSetChanged();
            movieOnInfoRequest = null;
        }
    }

    private boolean loadNewPage() {
        boolean requested = false;
        // Returns true only when a request was actually sent, meaning more pages remain and none
        // is pending.
        if (!isEnd && movieOnInfoRequest == null) {
            errorMsg = null;
            requestMovieOnInfoList(nextStartIndex, movieOnInfoFilter);
            requested = true;
        }
        return requested;
    }

    /**
     * Lists the loaded movies plus, while isEnd is false, one trailing status row that shows
     * loading or the error.
     */
    class MovieOnInfoAdapter extends BasicAdapter {

        public void reset() {
            if (movieOnInfoRequest != null) {
                // Passes a null handler so no callback arrives for the aborted request.
                mapiService().abort(movieOnInfoRequest, null, true);
                movieOnInfoRequest = null;
            }
            movieOnInfoList.clear();
            isEnd = false;
            recordCount = 0;
            nextStartIndex = 0;
            errorMsg = null;
            emptyMsg = null;
            notifyDataSetChanged();
        }

        /**
         * Unlike reset, this keeps the current rows on screen; the zero start index makes the
         * incoming first page replace them. It requests at once, since no redraw would show a
         * loading row.
         */
        public void refresh() {
            if (movieOnInfoRequest != null) {
                mapiService().abort(movieOnInfoRequest, null, true);
                movieOnInfoRequest = null;
            }
            isEnd = false;
            recordCount = 0;
            nextStartIndex = 0;
            errorMsg = null;
            emptyMsg = null;
            loadNewPage();
        }

        @Override
        public int getCount() {
            // Example: 25 loaded rows with more to come gives 26, and row 25 is the loading or
            // error row.
            return isEnd ? movieOnInfoList.size() : movieOnInfoList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the data map to the LOADING or ERROR marker, depending on whether an
            // error message is stored.
            return position < movieOnInfoList.size() ? movieOnInfoList.get(position) : (errorMsg == null ? LOADING : ERROR);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object obj = getItem(position);
            View view = null;

            if (Utils.isDPObjectof(obj, "MovieOnInfo")) {
                MovieOnInfoItem movieOnInfoItem = null;
                // A recycled view is reused only if it is a movie item; loading and error views
                // are inflated anew.
                if (convertView instanceof MovieOnInfoItem) {
                    view = movieOnInfoItem = (MovieOnInfoItem)convertView;
                }

                if (view == null) {
                    view = movieOnInfoItem = (MovieOnInfoItem) LayoutInflater.from(context).inflate(R.layout.movie_on_info_item, parent, false);
                }

                if (obj != null) {
                    movieOnInfoItem.setMovieOnInfo((DPObject) obj, movieOnInfoFilter, position);
                }
            } else if (obj == LOADING) {
                // Drawing the loading row fetches the next page; loadNewPage's guards keep
                // repeated draws from sending duplicate requests.
                if (errorMsg == null) {
                    loadNewPage();
                }
                view = getLoadingView(parent, convertView);
            } else {
                // Retry clears the error and redraws; the row becomes LOADING again, and drawing
                // it sends the request.
                view = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View view) {
                        errorMsg = null;
                        notifyDataSetChanged();
                    }
                }, parent, convertView);
            }
            return view;
        }
    }
}

/*
 * Builds the group-buy home screen as a pull-to-refresh scroll view and hands its content
 * container to the base class through setAgentContainerView, along with four agent classes keyed
 * by path-like names. A search bar and a city button above the list open other screens by URI. The
 * city label is set on view creation and again whenever the registered city-switch callback fires.
 * An agent can publish a view through setTopCell. That view sits in an overlay pinned to the top
 * of the root frame, and it appears once the scroll offset passes the top of the agent's own view,
 * so it acts as a sticky header. Pulling down calls onRefresh, and onRefreshComplete must be
 * called afterwards to dismiss the indicator.
 */
package com.dianping.t.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dianping.app.CityConfig;
import com.dianping.app.loader.CellAgent;
import com.dianping.loader.MyResources;
import com.dianping.model.City;
import com.dianping.t.R;
import com.dianping.t.agent.TuanCellAgent;
import com.dianping.t.agent.TuanHomeCategoryAgent;
import com.dianping.t.agent.TuanHomeNaviAgent;
import com.dianping.t.agent.TuanHomeOperationAgent;
import com.dianping.t.agent.TuanHomeRecommendDealsAgent;
import com.dianping.widget.ButtonSearchBar;
import com.dianping.widget.MyScrollView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshScrollView;

import java.util.HashMap;
import java.util.Map;

public class TuanHomeAgentFragment extends TuanAgentFragment implements CityConfig.SwitchListener {

    /**
     * Keys under which generaterDefaultAgent registers each agent class; the HashMap they go into
     * keeps no order of its own.
     */
    public static final String NAVI = "tuanhome/navi";
    public static final String CATEGORY = "tuanhome/categorys";
    public static final String OPERATION = "tuanhome/operations";
    public static final String RECOMMENDDEALS = "tuanhome/recommenddeals";

    private ButtonSearchBar searchBar;
    private TextView btnCity;
    private PullToRefreshScrollView pullToRefreshScrollView;
    MyResources res;
    FrameLayout rootView;
    MyScrollView scrollView;
    /**
     * Overlay holding the sticky copy of a cell; it is added to rootView after the scroll view, so
     * it draws above it.
     */
    CellContainer topCellContainer;
    /**
     * Agent whose view position decides when the overlay shows; null until setTopCell is called.
     */
    TuanCellAgent topCellAgent;

    /**
     * Bridges the pull gesture to the fragment's own onRefresh, which runs each time the user
     * pulls past the threshold.
     */
    final PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            TuanHomeAgentFragment.this.onRefresh();
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so city switches reach this fragment only while
        // it exists.
        cityConfig().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tuan_home_agent_fragment, container, false);
        rootView = (FrameLayout) view.findViewById(R.id.content_root);
        pullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.main_scrollview);
        scrollView = (MyScrollView) pullToRefreshScrollView.getRefreshableView();
        pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The content cannot be scrolled while a refresh is running, and over-scroll does not
        // trigger a refresh.
        pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(false);
        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(refreshListener);
        searchBar = (ButtonSearchBar) view.findViewById(R.id.button_search_bar);
        searchBar.setHint("搜索团购...");
        searchBar.setButtonSearchBarListener(new ButtonSearchBar.ButtonSearchBarListener() {

            public void onSearchRequested(String keyword) {
            }

            public void onSearchRequested() {
                startActivity("dptuan://search");
            }
        });

        btnCity = (TextView) view.findViewById(R.id.city_select);
        btnCity.setText(city().name());
        btnCity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://citylist")));
            }
        });

        // Overwrites the full name set just above with the truncated form.
        updateCity();

        scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            public void onScroll(int l, int t, int oldl, int oldt) {
                // t is the new vertical offset. Example: if the agent view's top is 400, the
                // overlay shows from t = 401 and hides again at t = 400 or below.
                if (topCellAgent != null && topCellAgent.getView() != null){
                    int h = topCellAgent.getView().getTop();
                    topCellContainer.setVisibility(t > h ? View.VISIBLE : View.INVISIBLE);
                } else {
                    topCellContainer.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        topCellContainer = new CellContainer(getActivity());
        topCellContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // INVISIBLE rather than GONE, so the overlay keeps its measured height while hidden.
        topCellContainer.setVisibility(View.INVISIBLE);
        rootView.addView(topCellContainer);

        setAgentContainerView((ViewGroup)view.findViewById(android.R.id.content));

        return view;
    }

    @Override
    protected Map<String, Class<? extends CellAgent>> generaterDefaultAgent() {
        Map<String, Class<? extends CellAgent>> result = new HashMap<String, Class<? extends CellAgent>>();
        result.put(NAVI,TuanHomeNaviAgent.class);
        result.put(CATEGORY,TuanHomeCategoryAgent.class);
        result.put(OPERATION,TuanHomeOperationAgent.class);
        result.put(RECOMMENDDEALS,TuanHomeRecommendDealsAgent.class);
        return result;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        cityConfig().removeListener(this);
    }
    
    /**
     * After the label is updated and the event logged, the list jumps back to the top, which also
     * hides the sticky overlay on the next scroll callback.
     */
    public void onCitySwitched(City pre, City cur) {
        updateCity();
        statisticsEvent("tuan", "tuan_home_city", "", 0);
        pullToRefreshScrollView.getRefreshableView().scrollTo(0, 0);
    }

    private void updateCity() {
        String cityName = city().name();
        // Names longer than three characters are cut. Example: a five-character name becomes its
        // first three characters plus "...", while a name of three or fewer characters, or null,
        // is passed to setText unchanged.
        if (cityName != null && cityName.length() > 3) {
            cityName = cityName.substring(0, 3) + "...";
        }
        btnCity.setText(cityName);
    }
    
    public void onRefreshComplete(){
        pullToRefreshScrollView.onRefreshComplete();
    }
    
    /**
     * Clears the overlay first, so it holds at most one cell view at a time. cellView becomes a
     * child of the overlay, so Android requires that it has no other parent.
     */
    public void setTopCell(View cellView, TuanCellAgent agent){
        topCellContainer.reset();
        topCellAgent = agent;
        topCellContainer.set(cellView, agent);
    }
    
    public void scrollToTopCell(){
        if (topCellAgent != null){
            // Scrolls so the agent view's top meets the top edge. At exactly that offset, the
            // strict t > h test in the scroll listener keeps the overlay hidden.
            scrollView.smoothScrollTo(0,topCellAgent.getView().getTop());
        }
    }
    
    public View getTopCellContainer(){
        return topCellContainer;
    }
    
    /**
     * One-cell holder for the sticky overlay; it forwards taps on the whole container to the agent
     * when the agent implements the listener types.
     */
    class CellContainer extends LinearLayout {

        public CellContainer(Context context){
            super(context);
        }

        public void reset(){
            removeAllViews();
        }
        public void set(View cellView, TuanCellAgent cellAgent){
            addView(cellView);
            // Listeners are wired whenever the agent implements them; setting a listener also
            // makes the container clickable or long-clickable.
            if (cellAgent instanceof OnClickListener) {
                setOnClickListener((OnClickListener) cellAgent);
            }
            if (cellAgent instanceof OnLongClickListener) {
                setOnLongClickListener((OnLongClickListener) cellAgent);
            }
            // Requests a redraw after the child and listeners change.
            invalidate();
        }
    }
    
}

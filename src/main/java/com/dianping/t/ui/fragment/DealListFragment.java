/*
 * Shows the base fragment's deal records in a pull-to-refresh list, followed by one extra row for
 * loading or for an error, plus an extra-filter button that opens a filter panel built from
 * navigation tags. The base class's data callbacks are overridden so that each also finishes any
 * pending pull refresh, updates the stored location offset where it needs to, and redraws through
 * the private adapter. When the adapter draws the loading row, it asks the listener for the next
 * page, starting at the current list size, so scrolling to the bottom drives paging. The extra
 * filter string is kept in the saved-state bundle, and a city switch triggers a refresh that
 * clears the list.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.CityConfig;
import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DealListFragment extends DealBaseFragment implements AdapterView.OnItemClickListener, CityConfig.SwitchListener, ExtraFilterFragment.ExtraFilterListener {

    private PullToRefreshListView listView;
    private DealListAdapter dealListAdapter;
    /**
     * Offset coordinates handed to every deal row for distance display. They stay 0 until a
     * location is read in onActivityCreated, setDealList, appendDeals or refreshItemDistance.
     */
    private double offsetLatitude;
    private double offsetLongitude;
    private View extraFilterImageView;
    /**
     * Tags used to build the filter panel. Only the first set given after a reset is stored (see
     * setNaviTags).
     */
    private DPObject[] naviTags;
    /**
     * Current extra filter. Null or empty means no filter, which gives the button its unselected
     * background.
     */
    private String extraFilterStr;
    private ExtraFilterFragment extraFilterFragment;
    private boolean shouldShowImage;
    private MoreFilterListener moreFilterListener;
    /**
     * Starts true and is set true again by resetExtraFilter, so setNaviTags accepts exactly one
     * tag set per reset.
     */
    private boolean filterReset = true;
    private boolean searchMode;
    private boolean nearbyMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The filter string is restored before the view exists, so toggleExtraFilterButtonState in
        // onCreateView already shows the right background.
        if (state != null) {
            extraFilterStr = state.getString("extraFilterStr");
        }
        // Registered for city switches here and unregistered in onDestroy.
        cityConfig().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.tuan_deal_list, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The last-updated label is the current time with an abbreviated date, and it is
                // set before the reload starts.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                pullToRefresh();
            }
        });
        listView.setOnItemClickListener(this);
        // emptyView is inherited from the base class and is shown when the adapter has no rows.
        listView.getRefreshableView().setEmptyView(emptyView);

        extraFilterImageView = view.findViewById(R.id.extra_filter);
        extraFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newInstance may return null, so the listener is attached only when a panel was
                // created. The panel reports back through onSubmit.
                extraFilterFragment = ExtraFilterFragment.newInstance(getActivity(), naviTags, extraFilterStr);
                if (extraFilterFragment != null) {
                    extraFilterFragment.setExtraFilterListener(DealListFragment.this);
                }
                statisticsEvent("tuan5","tuan5_filter", "", 0);
            }
        });

        // This needs extraFilterImageView, assigned above, and any extraFilterStr restored in
        // onCreate.
        toggleExtraFilterButtonState();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // The data callbacks below call dealListAdapter without a null check, so they must not run
        // before this line.
        dealListAdapter = new DealListAdapter();
        listView.setAdapter(dealListAdapter);
        listView.getRefreshableView().setFastScrollEnabled(true);

        Location location = location();
        if (location != null) {
            offsetLatitude = location.offsetLatitude();
            offsetLongitude = location.offsetLongitude();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The image preference is re-read on every resume and Utils adjusts it for the network
        // type. The redraw then lets visible rows apply the new value.
        boolean defaultShowImage = ((DPActivity) getActivity()).preferences().getBoolean("isShowListImage", true);
        shouldShowImage = Utils.shouldImageInMobileNewwork((DPActivity) getActivity(), defaultShowImage);
        if (dealListAdapter != null) {
            dealListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy (){
        // Unregistering first stops city switches from reaching a fragment that is being
        // destroyed.
        cityConfig().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCitySwitched(City oldCity, City newCity) {
        // A new city makes the current list invalid, so it is cleared and reloaded.
        refresh(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extraFilterStr", extraFilterStr);
    }

    @Override
    public void refresh(boolean clearList) {
        refresh(clearList, false);
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * The base refresh runs with the clear flag first; searchMode is recorded afterwards.
     */
    public void refresh(boolean clearList, boolean searchMode) {
        super.refresh(clearList);
        this.searchMode = searchMode;
    }

    @Override
    public void pullToRefresh() {
        super.pullToRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // position counts the pull-to-refresh header views, so they are subtracted. For example,
        // with one header, position 3 gives rowIndex 2.
        int headerCount = listView.getRefreshableView().getHeaderViewsCount();
        int rowIndex = position - headerCount;
        // The loading and error rows are not DPObjects, so clicks on them do nothing.
        if (item instanceof DPObject) {
            DPObject deal = (DPObject) item;
            goToDealInfoPage(deal);
            // Without a queryid, a plain event is logged. With one, the event carries queryid, row
            // index and group ID, and adds dealid only when DealID is positive.
            if (TextUtils.isEmpty(queryid)){
                statisticsEvent("tuan", "tuan_list_item", "", 0);
            }else{
                if(deal.getInt("DealID") > 0) {
                    ArrayList<NameValuePair> extra = new ArrayList<NameValuePair>();
                    extra.add(new BasicNameValuePair("queryid", queryid));
                    extra.add(new BasicNameValuePair("rowindex", String.valueOf(rowIndex)));
                    extra.add(new BasicNameValuePair("groupid", String.valueOf(deal.getInt("ID"))));
                    extra.add(new BasicNameValuePair("dealid", String.valueOf(deal.getInt("DealID"))));
                    statisticsEvent("tuan", "tuan_list_item", deal.getInt("ID") + "|" + (rowIndex), 0, extra);
                } else {
                    ArrayList<NameValuePair> extra = new ArrayList<NameValuePair>();
                    extra.add(new BasicNameValuePair("queryid", queryid));
                    extra.add(new BasicNameValuePair("rowindex", String.valueOf(rowIndex)));
                    extra.add(new BasicNameValuePair("groupid", String.valueOf(deal.getInt("ID"))));
                    statisticsEvent("tuan", "tuan_list_item", deal.getInt("ID") + "|" + (rowIndex), 0, extra);
                }
            }
            // A click is logged a second time when the filter fragment in the layout reports that
            // the list is sorted by distance.
            AbstractFilterFragment filterFragment = (AbstractFilterFragment) getFragmentManager().findFragmentById(R.id.deal_list_fliter_fragment);
            if (filterFragment != null && filterFragment.isSortByDistance()){
                statisticsEvent("tuan5","tuan5_list_default", deal.getInt("ID") + "", 0);
            }
        }
    }

    @Override
    public void setError(String msg) {
        super.setError(msg);
        dealListAdapter.notifyDataSetChanged();
    }

    @Override
    public void setHasNext(boolean hasNext) {
        super.setHasNext(hasNext);
        dealListAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        dealListAdapter.notifyDataSetChanged();
    }

    @Override
    public void setDealList(ArrayList<DPObject> deals, boolean hasNext, String errorMsg) {
        super.setDealList(deals, hasNext, errorMsg);
        // The offset is refreshed for every new first page, because the page may have been fetched
        // for a new position.
        Location location = location();
        if (location != null) {
            offsetLatitude = location.offsetLatitude();
            offsetLongitude = location.offsetLongitude();
        }
        // Clearing the flag stops the spinner only once, so later loads do not call
        // onRefreshComplete.
        if (isPullToRefresh) {
            isPullToRefresh = false;
            listView.onRefreshComplete();
        }
        dealListAdapter.notifyDataSetChanged();

        // After a reload started from the menu, the scroll position saved in selectedItem is
        // restored once and the flag is cleared.
        if (changedByMenu) {
            listView.getRefreshableView().setSelection(selectedItem);
            changedByMenu = false;
        }
    }

    @Override
    public void appendDeals(ArrayList<DPObject> appendDeals, boolean hasNext, String errorMsg, String queryId) {
        super.appendDeals(appendDeals, hasNext, errorMsg, queryId);
        // Unlike setDealList, appended pages update the offset only when they complete a pull
        // refresh.
        if (isPullToRefresh) {
            isPullToRefresh = false;
            Location location = location();
            if (location != null) {
                offsetLatitude = location.offsetLatitude();
                offsetLongitude = location.offsetLongitude();
            }
            listView.onRefreshComplete();
        }
        dealListAdapter.notifyDataSetChanged();

        if (changedByMenu) {
            listView.getRefreshableView().setSelection(selectedItem);
            changedByMenu = false;
        }
    }

    @Override
    public int getSelectedItem() {
        // This is the index of the first visible row, header views included, in the form that
        // setSelection takes back in setDealList and appendDeals.
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * New offsets go straight into the row views without rebinding the adapter, and rows that are
     * not deal items are skipped. A null location changes nothing.
     */
    public void refreshItemDistance(Location location) {
        if (location != null) {
            offsetLatitude = location.offsetLatitude();
            offsetLongitude = location.offsetLongitude();
            int listSize = listView.getRefreshableView().getCount();
            for (int i = 0; i < listSize; i++) {
                View itemView = listView.getRefreshableView().getChildAt(i);
                if (itemView instanceof DealListItem) {
                    DealListItem dealListItem = (DealListItem) itemView;
                    dealListItem.refreshDistance(offsetLatitude, offsetLongitude);
                }
            }
        }
    }

    public void setEmptyText(String text) {
        emptyView.setText(text);
    }

    public void setEmptyText(String text, boolean searchMode, boolean nearbyMode) {
        setEmptyText(text);
        this.searchMode = searchMode;
        this.nearbyMode = nearbyMode;
    }

    public void setNearbyMode(boolean nearbyMode) {
        this.nearbyMode = nearbyMode;
    }

    @Override
    public void onSubmit(String extraFilterStr) {
        if (TextUtils.isEmpty(extraFilterStr)) {
            extraFilterStr = "";
        }
        this.extraFilterStr = TextUtils.isEmpty(this.extraFilterStr) ? "" : this.extraFilterStr;
        if (this.extraFilterStr.equals(extraFilterStr)) {
            return;
        }
        this.extraFilterStr = extraFilterStr;
        toggleExtraFilterButtonState();
        if (moreFilterListener != null) {
            moreFilterListener.onSubmit(extraFilterStr);
        }
        if (!TextUtils.isEmpty(extraFilterStr)) {
            statisticsEvent("tuan5","tuan5_filter_done", extraFilterStr, 0);
        } else {
            statisticsEvent("tuan5","tuan5_filter_done", "none", 0);
        }
    }

    private void toggleExtraFilterButtonState() {
        if (!TextUtils.isEmpty(extraFilterStr)) {
            extraFilterImageView.setBackgroundResource(R.drawable.deal_list_filter_btn_selected_bg);
        } else {
            extraFilterImageView.setBackgroundResource(R.drawable.deal_list_filter_btn_bg);
        }
    }

    private void setExtraFilterButtonHidden(boolean hidden) {
            extraFilterImageView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void setNaviTags(DPObject[] naviTags) {
        // Later calls are ignored until resetExtraFilter runs. Null or empty tags hide the button
        // with INVISIBLE, which keeps its layout space.
        if (filterReset) {
            filterReset = false;
            this.naviTags = naviTags;
            if (naviTags == null || naviTags.length == 0) {
                setExtraFilterButtonHidden(true);
            } else {
                setExtraFilterButtonHidden(false);
            }
        }
    }

    public void setExtraFilterString(String filter) {
        extraFilterStr = filter;
        toggleExtraFilterButtonState();
    }

    /**
     * This clears the filter and tags, re-arms setNaviTags, and hides the button until tags
     * arrive.
     */
    public void resetExtraFilter() {
        extraFilterStr = null;
        naviTags = null;
        filterReset = true;
        toggleExtraFilterButtonState();
        setExtraFilterButtonHidden(true);
    }

    public String getExtraFilterStr() {
        return extraFilterStr;
    }

    public void setMoreFilterListener(MoreFilterListener listener) {
        moreFilterListener = listener;
    }

    private class DealListAdapter extends BasicAdapter {

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row follows the deals while more pages exist or an error is set. For
            // example, 20 deals with hasNext gives 21 rows, while 20 deals with no next page and
            // no error gives 20.
            return !hasNext && TextUtils.isEmpty(errorMsg) ? dealList.size() : dealList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // A position past the deals gives LOADING while pages remain and there is no error,
            // ERROR when an error message is set, and null otherwise.
            return position < dealList.size() ? dealList.get(position)
                    : hasNext && TextUtils.isEmpty(errorMsg) ? LOADING
                    : !TextUtils.isEmpty(errorMsg) ? ERROR : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int i) {
            Object obj = getItem(i);
            // Deal rows and loading rows get separate view types, 0 and 1, so a recycled view only
            // goes to rows of its own type.
            return obj instanceof DPObject ? 0 : obj == LOADING ? 1 : -1;
        }

        @Override
        public View getView(int i, View itemView, ViewGroup parent) {
            Object object = getItem(i);
            if (isDPObjectof(object, "Deal")) {
                DealListItem listItem = null;
                // A recycled view is reused only if it is a DealListItem; otherwise a new row is
                // inflated.
                if (itemView instanceof DealListItem) {
                    listItem = (DealListItem) itemView;
                } else {
                    itemView = null;
                }
                if (itemView == null) {
                    listItem = (DealListItem) LayoutInflater.from(listView.getContext()).inflate(R.layout.deal_list_item, parent, false);
                    itemView = listItem;
                }

                DPObject deal = (DPObject) object;
                listItem.setDeal(deal, latitude(), longitude(), shouldShowImage, 1);
            } else if (object == LOADING && TextUtils.isEmpty(errorMsg)) {
                if (mListener != null) {
                    mListener.onDealListShouldUpdate(dealList.size());
                }
                itemView = getLoadingView(parent, itemView);
            } else {
                // The error row's retry reloads without clearing the deals already shown.
                itemView = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View view) {
                        refresh(false);
                    }
                }, parent, itemView);
            }
            return itemView;
        }

        /**
         * These return the fragment's stored offsets, which getView hands to each deal row.
         */
        public double latitude() {
            return offsetLatitude;
        }

        public double longitude() {
            return offsetLongitude;
        }
    }

    public PullToRefreshListView getListView(){
        return listView;
    }

    public interface MoreFilterListener {
        public void onSubmit(String extra);
    }

}

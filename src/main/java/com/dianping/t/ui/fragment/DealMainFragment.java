/*
 * Hosts a deal list view and a deal flipper view, only one shown at a time, plus a filter bar, and
 * fetches pages of search results into whichever view is visible. Filter picks, child fragments
 * asking for more rows and location updates all end in loadDealList, which builds a query from the
 * current city, region, category, filter, coordinates and keyword. Results come back through
 * onRequestFinish or onRequestFailed, which append the page to the visible view and keep a running
 * copy of all pages in dpDealList. Switching views runs a 3D rotation, and onAnimationEnd hands
 * that running copy to the newly shown view. The filter choice is kept in preferences across
 * launches, and lists, navs and padding are kept in the saved instance state.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;
import com.dianping.util.animation.AnimationHelper;
import com.dianping.util.animation.AnimatorListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class DealMainFragment extends BaseFragment implements View.OnClickListener,
		DealBaseFragment.OnDealListShouldUpdateListener, RequestHandler<MApiRequest, MApiResponse>,
		AnimatorListener, AbstractFilterFragment.OnFilterItemClickListener, DealListFragment.MoreFilterListener {

	private static final String TAG = DealMainFragment.class.getSimpleName();
	/**
	 * Formats coordinates with exactly five decimals for the query string, e.g. 31.2304567 becomes
	 * "31.23046".
	 */
	private static final DecimalFormat FMT = new DecimalFormat("#.00000");

	private View rootView;
	private TextView titleView;
	private Button searchButton;
	private ImageButton modeButton;

	private DealFlipperFragment dealFlipperFragment;
	private DealListFragment dealListFragment;
	private NewFilterFragment filterFragment;

	/**
	 * latitude and longitude stay 0 until a location is known, and 0 is read as "no location" when
	 * building queries.
	 */
	private Location location;
	private double latitude;
	private double longitude;
	/**
	 * These three IDs are the current filter selection; they start at the filter fragment's "all"
	 * defaults and are sent with every search.
	 */
	private int regionId = NewFilterFragment.ALL_REGION.getInt("ID");
	private int categoryId = NewFilterFragment.ALL_CATEGORY.getInt("ID");
	private String filterId = NewFilterFragment.DEFAULT_FILTER.getString("ID");
	private String keyword;

	/**
	 * The search in flight, if any; it is aborted before a new one starts and cleared when a
	 * response or failure arrives.
	 */
	private MApiRequest searchRequest;
	private DPObject[] categorys;
	private DPObject[] regions;
	private DPObject[] filterIds;
	/**
	 * dpDealList holds every deal from every page loaded since the last reset, while each response
	 * also passes just its own page on.
	 */
	private DPObject[] dpNaviTags;
	private ArrayList<DPObject> dpDealList = new ArrayList<DPObject>();
	private boolean isFirstPage = true;
	private String errorMsg;
	private boolean hasNext;
	private AnimationHelper animationHelper;
	/**
	 * Padding of the root view in list mode, kept so it can be put back after flipper mode sets it
	 * to zero.
	 */
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

	/**
	 * True until the first page request is sent; while true and without coordinates, loading waits
	 * for a location or for the delay message.
	 */
	private boolean isFirstLoadList = true;
	private CityConfig.SwitchListener citySwitchListener;
	/**
	 * Message code posted to the handler to end the wait for a location.
	 */
	private static final int DELAY_FOR_LOCATION = 43849;
	// Loads the first page anyway if no location arrived within the delay
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DELAY_FOR_LOCATION && isFirstLoadList) {
				isFirstLoadList = false;
				loadDealList(0);
			}

		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		locationService().start();
		// Keeps the title in step with the chosen city; the listener is removed again in
		// onDestroy.
		cityConfig().addListener(citySwitchListener = new CityConfig.SwitchListener() {
			@Override
			public void onCitySwitched(City from, City to) {
				titleView.setText(city().name());
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tuan_deal_main_fragment, container, false);

		// The three child fragments come from the layout, so their listeners are set here, before
		// any of them can ask for data.
		filterFragment = (NewFilterFragment) getFragmentManager().findFragmentById(R.id.deal_list_fliter_fragment);
		dealListFragment = (DealListFragment) getFragmentManager().findFragmentById(R.id.deal_list_fragment);
		dealFlipperFragment = (DealFlipperFragment) getFragmentManager().findFragmentById(R.id.deal_flipper_fragment);

		dealListFragment.setOnDealListShouldUpdateListener(this);
		dealListFragment.setMoreFilterListener(this);
		dealFlipperFragment.setOnDealListShouldUpdateListener(this);

		titleView = (TextView) rootView.findViewById(android.R.id.title);
		titleView.setText(city().name());
		titleView.setOnClickListener(this);
		searchButton = (Button) rootView.findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);
		modeButton = (ImageButton) rootView.findViewById(R.id.view_mode);
		modeButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Takes any location already known so the first load may skip the wait for one.
		location = location();
		if (location != null) {
			latitude = location.latitude();
			longitude = location.longitude();
		}

		if (savedInstanceState != null) {
			regionId = savedInstanceState.getInt("regionId");
			categoryId = savedInstanceState.getInt("categoryId");
			filterId = savedInstanceState.getString("filterId");
			// A restore puts back the lists, navs and view mode instead of reading the filter
			// cache, so the filter chosen before the restore wins.
			dpDealList = savedInstanceState.getParcelableArrayList("dealList");
			if (savedInstanceState.getParcelableArrayList("filterIds") != null) {
				filterIds = savedInstanceState.getParcelableArrayList("filterIds").toArray(new DPObject[] {});
			}
			if (savedInstanceState.getParcelableArrayList("regions") != null) {
				regions = savedInstanceState.getParcelableArrayList("regions").toArray(new DPObject[] {});
			}
			if (savedInstanceState.getParcelableArrayList("categorys") != null) {
				categorys = savedInstanceState.getParcelableArrayList("categorys").toArray(new DPObject[] {});
			}
			if (savedInstanceState.getParcelableArrayList("naviTags") != null) {
				dpNaviTags = savedInstanceState.getParcelableArrayList("naviTags").toArray(new DPObject[] {});
			}
			isFirstPage = savedInstanceState.getBoolean("isFirstPage");
			paddingLeft = savedInstanceState.getInt("paddingLeft");
			paddingRight = savedInstanceState.getInt("paddingRight");
			paddingTop = savedInstanceState.getInt("paddingTop");
			paddingBottom = savedInstanceState.getInt("paddingBottom");
			dealListFragment.setDealList(dpDealList, true, null);
			dealListFragment.setNaviTags(dpNaviTags);
			if (savedInstanceState.getBoolean("is_deallistfragment_visible")) {
				getActivity().getSupportFragmentManager().beginTransaction().hide(dealFlipperFragment).commit();
				rootView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			} else {
				getActivity().getSupportFragmentManager().beginTransaction().hide(dealListFragment).commit();
			}
			isFirstLoadList = savedInstanceState.getBoolean("isFirstLoadList");
		} else {
			// A fresh start always opens in list mode and takes the last filter choice from
			// preferences.
			getActivity().getSupportFragmentManager().beginTransaction().hide(dealFlipperFragment).commit();
			readFilterCache();
		}

		filterFragment.setSelectedNavs(categoryId, regionId, filterId);
		// The filter bar gets nav data only when all three arrays exist, which is after a first
		// page arrived or after a restore that held them.
		if (categorys != null && regions != null && filterIds != null) {
			filterFragment.setNavs(categorys, regions, filterIds);
		}
		filterFragment.setOnFilterItemClickListener(this);
		animationHelper = AnimationHelper.createInstance(getActivity());
		// Padding is read after any restore so the list-mode padding matches what the root view
		// now has.
		paddingBottom = rootView.getPaddingBottom();
		paddingTop = rootView.getPaddingTop();
		paddingLeft = rootView.getPaddingLeft();
		paddingRight = rootView.getPaddingRight();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the ArrayList copies because the bundle takes parcelable lists, not arrays;
		// onActivityCreated turns them back into arrays.
		outState.putBoolean("is_deallistfragment_visible", dealListFragment.isVisible());

		outState.putParcelableArrayList("dealList", dpDealList);
		if (filterIds != null) {
			ArrayList<DPObject> filterIdsTemp = new ArrayList<DPObject>();
			filterIdsTemp.addAll(Arrays.asList(filterIds));
			outState.putParcelableArrayList("filterIds", filterIdsTemp);
		}
		if (regions != null) {
			ArrayList<DPObject> regionsTemp = new ArrayList<DPObject>();
			regionsTemp.addAll(Arrays.asList(regions));
			outState.putParcelableArrayList("regions", regionsTemp);
		}
		if (categorys != null) {
			ArrayList<DPObject> categorysTemp = new ArrayList<DPObject>();
			categorysTemp.addAll(Arrays.asList(categorys));
			outState.putParcelableArrayList("categorys", categorysTemp);
		}
		if (dpNaviTags != null) {
			ArrayList<DPObject> naviTags = new ArrayList<DPObject>();
			naviTags.addAll(Arrays.asList(dpNaviTags));
			outState.putParcelableArrayList("naviTags", naviTags);
		}
		outState.putBoolean("isFirstPage", isFirstPage);
		outState.putInt("paddingLeft", paddingLeft);
		outState.putInt("paddingRight", paddingRight);
		outState.putInt("paddingTop", paddingTop);
		outState.putInt("paddingBottom", paddingBottom);

		outState.putInt("regionId", regionId);
		outState.putInt("categoryId", categoryId);
		outState.putString("filterId", filterId);
		outState.putBoolean("isFirstLoadList", isFirstLoadList);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes onCreate's listener, drops any pending location timeout so it can't load after
		// teardown, aborts the running search and writes the filter choice to preferences.
		cityConfig().removeListener(citySwitchListener);
		handler.removeMessages(DELAY_FOR_LOCATION);
		if (searchRequest != null) {
			mapiService().abort(searchRequest, this, true);
			searchRequest = null;
		}
		writeFilterCache();
	}

	@Override
	public boolean locationCare() {
		return true;
	}

	@Override
	public void onLocationChanged(int what, final Location location) {
		// Only location updates whose code is 2 and that carry a location are used; the first of
		// them cancels the timeout and starts the first load.
		if (what == 2 && location != null) {

			latitude = location.latitude();
			longitude = location.longitude();
			if (isFirstLoadList) {
				isFirstLoadList = false;
				handler.removeMessages(DELAY_FOR_LOCATION);
				loadDealList(0);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_deal_main, menu);
		final MenuItem item = menu.findItem(R.id.menu_view_mode);
		// The icon shows the mode you would switch to: the image icon while the list is shown, the
		// list icon while the flipper is shown.
		if (dealListFragment != null && dealListFragment.isVisible()) {
			item.setIcon(R.drawable.ic_action_tuan_image_mode);
		} else if (dealFlipperFragment != null && dealFlipperFragment.isVisible()) {
			item.setIcon(R.drawable.ic_action_tuan_list_mode);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onClick(View v) {
		// When the filter dialog is open a tap anywhere here only closes it, so it can't also open
		// the city list, search or switch views.
		if(dismissFilterFragment()) {
			return;
		}
		switch (v.getId()) {
		case android.R.id.title:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://citylist")));
			break;
		case R.id.search_btn:
			startActivity("dptuan://search");
			break;
		case R.id.view_mode:
			if (dealListFragment.isVisible()) {
				statisticsEvent("tuan", "tuan_switch", "1", 0);
				// The flipper is shown edge to edge, so padding is dropped before rotating to it
				// and put back when rotating to the list; the selected item is carried over so
				// both views show the same deal.
				rootView.setPadding(0, 0, 0, 0);
				dealFlipperFragment.setSelectedItem(dealListFragment.getSelectedItem());
				animationHelper.rotate3dFragment(dealListFragment, dealFlipperFragment, this);
			} else {
				statisticsEvent("tuan", "tuan_switch", "2", 0);
				rootView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				dealListFragment.setSelectedItem(dealFlipperFragment.getSelectedItem());
				animationHelper.rotate3dFragment(dealFlipperFragment, dealListFragment, this);
			}
			filterFragment.dismissFilterDialog();
			break;
		}
	}

	/**
	 * Aborts the running search without a callback and asks each visible child to reload; the
	 * children are expected to come back through onDealListShouldUpdate.
	 */
	public void refreshDealList() {
		if (searchRequest != null) {
			mapiService().abort(searchRequest, null, true);
			searchRequest = null;
		}
		if (dealListFragment != null && dealListFragment.isVisible()) {
			dealListFragment.refresh(true, false);
		}
		if (dealFlipperFragment != null && dealFlipperFragment.isVisible()) {
			dealFlipperFragment.refresh(true);
		}
	}

	/**
	 * Brings the filter back to its "all" defaults, clears the extra filter of the list and
	 * reloads.
	 */
	public void reset() {
		dpDealList.clear();
		filterFragment.resetSelectedNavs();
		regionId = NewFilterFragment.ALL_REGION.getInt("ID");
		categoryId = NewFilterFragment.ALL_CATEGORY.getInt("ID");
		filterId = NewFilterFragment.DEFAULT_FILTER.getString("ID");
		dealListFragment.resetExtraFilter();
		refreshDealList();
	}

	public void loadDealList(int start) {
		// On the first load without both coordinates the request is put off: the handler gets the
		// message after delay_for_location ms (3000 by default), unless onLocationChanged loads
		// first. Re-posting replaces any earlier timer.
		if (isFirstLoadList && (latitude == 0 || longitude == 0)) {
			int delay = configService().getRootInt("delay_for_location", 3000);
			handler.removeMessages(DELAY_FOR_LOCATION);
			handler.sendEmptyMessageDelayed(DELAY_FOR_LOCATION, delay);
			return;
		}
		isFirstLoadList = false;
		// Only one search runs at a time; a newer call drops the older one so its results can't
		// land after the new ones.
		if (searchRequest != null) {
			mapiService().abort(searchRequest, this, true);
			searchRequest = null;
			Log.i(TAG, "already requesting");
		}
		// Start 0 means a new result set: the running list is cleared, the next response is
		// treated as a first page, and the filter bar is disabled until the response or failure
		// turns it back on.
		if (start == 0) {
			dpDealList.clear();
			isFirstPage = true;
			filterFragment.setEnable(false);
		}
		if (dealListFragment.isVisible() && dealListFragment.isPullToRefresh) {
			rmCache();
		}

		StringBuilder url = new StringBuilder("http://app.tuan.example/");
		url.append("searchdealgn.bin?");
		url.append("cityid=").append(city().id());
		url.append("&regionid=").append(regionId);
		url.append("&categoryid=").append(categoryId);
		url.append("&filter=").append(filterId);
		// Coordinates are left out of the query when 0, e.g. latitude 31.2304567 and longitude 0
		// give only "&lat=31.23046".
		if (latitude != 0) {
			url.append("&lat=" + FMT.format(latitude));
		}
		if (longitude != 0) {
			url.append("&lng=" + FMT.format(longitude));
		}
		url.append("&start=" + start);
		// With a keyword the visible view shows that keyword as its empty text; otherwise a fixed
		// empty-list message is used, with its own wording when filterId is "16".
		if (!TextUtils.isEmpty(keyword)) {
			setEmtpyText(keyword, true);
			try {
				url.append("&keyword=" + URLEncoder.encode(keyword, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			if ("16".equals(filterId)) {
				setEmtpyText("此条件下没有今日发布的团购哦，换个地区或分类看看吧。", false);
			} else {
				setEmtpyText("此条件下没有团购哦，换个地区或分类看看吧。", false);
			}
		}
		String moreFilterStr = dealListFragment.getExtraFilterStr();
		if (!TextUtils.isEmpty(moreFilterStr)) {
			try {
				url.append("&screening=").append(URLEncoder.encode(moreFilterStr, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (Utils.isWifi(TuanApplication.instance())) {
			url.append("&network=wifi");
		} else {
			url.append("&network=mobile");
		}
		// A new request id is made for each first page and reused for later pages, so every page
		// of one result set carries the same id.
		if (isFirstPage) {
			callId = UUID.randomUUID().toString();
		}
		url.append("&requestid=").append(callId);

		searchRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.DISABLED);
		mapiService().exec(searchRequest, this);
		recordPageView(url.toString());
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int currentProgress,
			int finishProgress) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse response) {
		filterFragment.setEnable(true);
		searchRequest = null;
		// A result that is not a DPObject appends nothing, yet isFirstPage still ends up false.
		if (response.result() instanceof DPObject) {
			DPObject dealListObject = (DPObject) response.result();
			ArrayList<DPObject> deals = new ArrayList<DPObject>();
			String queryId = null;
			try {
				// The same page is copied twice: deals goes to the view as this page, dpDealList
				// keeps the running total.
				deals.addAll(Arrays.asList(dealListObject.getArray("List")));
				dpDealList.addAll(Arrays.asList(dealListObject.getArray("List")));
				queryId = dealListObject.getString("QuerID");
				// Navs, tags and the buy, select and detail links are read only from the first
				// page; the links are static on DealBaseFragment, so every deal fragment sees the
				// latest.
				if (isFirstPage) {
					categorys = dealListObject.getArray("CategoryNavs");
					regions = dealListObject.getArray("RegionNavs");
					filterIds = dealListObject.getArray("FilterNavs");
					dpNaviTags = dealListObject.getArray("ScreeningList");
					dealListFragment.setNaviTags(dpNaviTags);
					filterFragment.setNavs(categorys, regions, filterIds);
					DealBaseFragment.buyLink = dealListObject.getString("BuyLink");
					DealBaseFragment.selectLink = dealListObject.getString("SelectLink");
					DealBaseFragment.detailLink = dealListObject.getString("DetailLink");
				}
				hasNext = !dealListObject.getBoolean("IsEnd");
				errorMsg = null;
			} catch (Exception e) {
				Log.i(TAG, e.getLocalizedMessage());
				errorMsg = e.getLocalizedMessage();
			}
			appendDealToFragment(deals, queryId);
			if (!TextUtils.isEmpty(queryId)) {
				statisticsEvent("tuan", "searchdealgn.bin", queryId, 0);
			}
		}
		isFirstPage = false;
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse response) {
		filterFragment.setEnable(true);
		searchRequest = null;
		// When the failure has no message, errorMsg keeps its earlier value; a null deal list is
		// appended so the view can show the error state.
		SimpleMsg simpleMsg = response.message();
		if (simpleMsg != null) {
			Log.i(TAG, response.message().toString());
			errorMsg = simpleMsg.toString();
		}
		appendDealToFragment(null, null);
	}

	/**
	 * Sends one page to whichever view is showing, with the shared hasNext and errorMsg.
	 */
	private void appendDealToFragment(ArrayList<DPObject> deals, String queryid) {
		if (dealFlipperFragment.isVisible()) {
			dealFlipperFragment.appendDeals(deals, hasNext, errorMsg, queryid);
		} else {
			dealListFragment.appendDeals(deals, hasNext, errorMsg, queryid);
		}
	}

	/**
	 * Hands the whole running list to the visible view; in list mode it also hides the flipper,
	 * which onAnimationStart made visible for the rotation.
	 */
	private void updateDealFragment() {
		if (dealFlipperFragment.isVisible()) {
			dealFlipperFragment.setDealList(dpDealList, hasNext, errorMsg);
		} else {
			dealFlipperFragment.flipper().setVisibility(View.GONE);
			dealListFragment.setDealList(dpDealList, hasNext, errorMsg);
		}
	}

	private void setEmtpyText(String emptyText, boolean isSearch) {
		if (dealFlipperFragment.isVisible()) {
			dealFlipperFragment.setEmptyText(emptyText, isSearch);
		} else {
			dealListFragment.setEmptyText(emptyText, isSearch);
		}
	}

	@Override
	public void onDealListShouldUpdate(int start) {
		errorMsg = null;
		hasNext = true;
		loadDealList(start);
	}

	/**
	 * Removes the cached first page of the paged list for the current filter and coordinates, so a
	 * pull-to-refresh in list mode isn't served that cached page.
	 */
	public void rmCache() {
		StringBuilder url = new StringBuilder("http://app.tuan.example/");
		url.append("deallistpaged.bin?");
		url.append("cityid=").append(city().id());
		url.append("&regionid=").append(regionId);
		url.append("&categoryid=").append(categoryId);
		url.append("&filter=").append(filterId);
		if (latitude != 0) {
			url.append("&lat=" + FMT.format(latitude));
		}
		if (longitude != 0) {
			url.append("&lng=" + FMT.format(longitude));
		}
		url.append("&start=0");

		MApiRequest req = BasicMApiRequest.mapiGet(url.toString(), CacheType.DISABLED);
		cacheService().remove(req);
	}

	private void writeFilterCache() {
		// Stored as "category,region,filter", e.g. categoryId 10, regionId 0, filterId "1" give
		// "10,0,1".
		String lastFilter = categoryId + "," + regionId + "," + filterId;
		preferences().edit().putString("last_deal_main_filter", lastFilter).commit();
	}

	private void readFilterCache() {
		String lastFilter = preferences().getString("last_deal_main_filter", "");
		try {
			if (TextUtils.isEmpty(lastFilter)) {
				return;
			} else {
				// Anything but exactly three fields is ignored; a parse error is swallowed, and
				// fields already read before it keep their new values.
				String[] filters = lastFilter.split(",");
				if (filters.length != 3) {
					return;
				}
				categoryId = Integer.parseInt(filters[0]);
				regionId = Integer.parseInt(filters[1]);
				filterId = filters[2];
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onAnimationStart() {
		// The flipper is made visible so it can be drawn during the rotation.
		dealFlipperFragment.flipper().setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd() {
		// After the rotation the new view gets the running list, and the menu and mode button are
		// redrawn to show the mode to switch to.
		updateDealFragment();
		((ActionBarActivity) getActivity()).invalidateOptionsMenu();
		if (dealListFragment != null && dealListFragment.isVisible()) {
			modeButton.setImageResource(R.drawable.ic_action_tuan_image_mode);
		} else if (dealFlipperFragment != null && dealFlipperFragment.isVisible()) {
			modeButton.setImageResource(R.drawable.ic_action_tuan_list_mode);
		}
	}

	@Override
	public void onAnimationCancel() {
	}

	@Override
	public void onAnimationRepeat() {
	}

	/**
	 * A negative id or empty filter means "keep the current value", e.g. (5, -1, null) changes
	 * only the category. Filter "2" without a known location falls back to the default filter.
	 * Nothing is reloaded if nothing changed.
	 */
	public void setFilterFragmentSelectedNavs(int categoryId, int regionId, String filterId) {
		boolean needUpdate = false;
		if ((categoryId >= 0) && (this.categoryId != categoryId)) {
			this.categoryId = categoryId;
			needUpdate = true;
		}
		if ((regionId >= 0) && (this.regionId != regionId)) {
			this.regionId = regionId;
			needUpdate = true;
		}

		if ((!TextUtils.isEmpty(filterId)) && (!filterId.equals(this.filterId))) {
			this.filterId = filterId;
			if ("2".equals(filterId) && (DPApplication.instance().locationService().location() == null)) {
				this.filterId = NewFilterFragment.DEFAULT_FILTER.getString("ID");
			}
			needUpdate = true;
		}

		if (filterFragment != null && needUpdate) {
			filterFragment.setSelectedNavs(this.categoryId, this.regionId, this.filterId);
		}
		if (needUpdate) {
			loadDealListByFilter();
		}
	}

	public boolean dismissFilterFragment() {
		return filterFragment.dismissFilterDialog();
	}

	@Override
	public void onFilterItemClick(DPObject dpCategory, DPObject dpRegion, DPObject dpOrder) {
		// Statistics events are logged only for the parts that changed, named by view mode; a new
		// category also clears the list's extra filter.
		int _categoryId = dpCategory.getInt("ID");
		int _regionId = dpRegion.getInt("ID");
		String _filterId = dpOrder.getString("ID");
		if (dealListFragment != null && dealListFragment.isVisible()) {
			if (categoryId != _categoryId) {
				dealListFragment.resetExtraFilter();
				statisticsEvent("tuan", "tuan_category_list", dpCategory.getString("Name"), 0);
			}
			if (regionId != _regionId) {
				statisticsEvent("tuan", "tuan_area_list", dpRegion.getString("Name"), 0);
			}
			if (!_filterId.equals(filterId)) {
				statisticsEvent("tuan", "tuan_sort_list", dpOrder.getString("Name"), 0);
			}
		} else {
			if (categoryId != _categoryId) {
				dealListFragment.resetExtraFilter();
				statisticsEvent("tuan", "tuan_category_photo", dpCategory.getString("Name"), 0);
			}
			if (regionId != _regionId) {
				statisticsEvent("tuan", "tuan_area_photo", dpRegion.getString("Name"), 0);
			}
			if (!_filterId.equals(filterId)) {
				statisticsEvent("tuan", "tuan_sort_photo", dpOrder.getString("Name"), 0);
			}
		}
		categoryId = _categoryId;
		regionId = _regionId;
		filterId = _filterId;
		loadDealListByFilter();
	}

	private void loadDealListByFilter() {
		// Filter "2" needs coordinates: if none are known yet, one more lookup is tried, and if
		// that fails too the user gets a toast and a location refresh, and the selection is kept
		// but nothing is reloaded.
		if ("2".equals(filterId) && (latitude == 0 && longitude == 0)) {
			location = location();
			if (location != null) {
				latitude = location.latitude();
				longitude = location.longitude();
			}
			if (latitude == 0 && longitude == 0) {
				Toast.makeText(getActivity(), "正在定位,请稍后再试", Toast.LENGTH_SHORT).show();
				locationService().refresh();
				return;
			}

		}
		// Starts no request itself; it gives the visible view an empty list with hasNext true and
		// no error.
		dpDealList.clear();
		hasNext = true;
		errorMsg = null;
		updateDealFragment();
	}

	@Override
	public void onSubmit(String arg0) {
		// Clears the list view with hasNext true and no error.
		dealListFragment.setDealList(null, true, null);
	}
}

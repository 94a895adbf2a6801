/*
 * Shows a list of nearby deals, with a filter bar fragment for category, distance range and sort
 * filter, and a deal list fragment that asks for pages. When the list fragment needs data it calls
 * onDealListShouldUpdate, and loadDealList builds a search URL from the current selections, the
 * device location, the screening string and the network type. onRequestFinish appends the returned
 * deals, and on the first page it also refreshes the filter options, navigation tags and shared
 * deal links. The selections, options and loaded deals go into the saved-instance Bundle, and
 * onResume pushes them back into both fragments once.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.AbstractFilterFragment;
import com.dianping.t.ui.fragment.DealBaseFragment;
import com.dianping.t.ui.fragment.DealListFragment;
import com.dianping.t.ui.fragment.RangeFilterFragment;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealRangeGroup;
import com.dianping.util.Log;
import com.dianping.widget.LocalBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * <pre>
 * 周边团购主列表.
 * </pre>
 */
public class NearbyDealListActivity extends BaseActivity implements RequestHandler<MApiRequest, MApiResponse>,
		DealBaseFragment.OnDealListShouldUpdateListener, AbstractFilterFragment.OnFilterItemClickListener,
		DealListFragment.MoreFilterListener {
	private static final String TAG = NearbyDealListActivity.class.getSimpleName();
	/**
	 * Formats coordinates with exactly five decimals and no forced integer digit, so 31.2304
	 * becomes "31.23040" and 0.5 becomes ".50000".
	 */
	private static final DecimalFormat FMT = new DecimalFormat("#.00000");
	public static final String DEF_FILTER_EMPTY_MSG = "没有找到合适的团购";

	/**
	 * Range options come from DealRangeGroup in onCreate and are never saved; categories, filter
	 * pairs and navigation tags come from the first-page response or the restored Bundle.
	 */
	private DPObject[] dpRangePairs;
	private DPObject[] dpCategories;
	private DPObject[] dpFilterPairs;
	private DPObject[] dpNaviTags;

	private DPObject dpSelectedRangePair = RangeFilterFragment.DEFAULT_RANGE;
	private DPObject dpSelectedCategory = RangeFilterFragment.ALL_CATEGORY;
	private DPObject dpSelectedFilterPair = RangeFilterFragment.DEFAULT_FILTER;

	/**
	 * Holds every page loaded so far, in order. It is cleared when page 0 loads or when a filter
	 * selection changes.
	 */
	private ArrayList<DPObject> dpDealList = new ArrayList<DPObject>();

	/**
	 * The one search in flight, or null when idle. Callbacks for any other request are ignored, so
	 * a page 0 call that replaces a running request drops that request's result.
	 */
	private MApiRequest searchRequest;
	private boolean isFirstPage = true;
	private boolean hasNext;
	private String errorMsg;
	private RangeFilterFragment rangeFilterFragment;
	private DealListFragment dealListFragment;
	private LocalBar localBar;
	/**
	 * Last known coordinates. They keep their old values when location() returns null, and 0 means
	 * none is known yet.
	 */
	private double latitude;
	private double longitude;
	private Location location;
	private String moreFilterStr;
	private boolean isAutoExpand;
	private boolean first = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_deal_list_layout);
		// Only a fresh launch reads the intent and turns on auto-expand; a restore reads every
		// list back from the Bundle, and keys that were never saved leave their fields null.
		if (savedInstanceState == null) {
			dpSelectedCategory = getIntent().getParcelableExtra("category");
			moreFilterStr = getIntent().getStringExtra("extrafilter");
			isAutoExpand = true;
		} else {
			if (savedInstanceState.getParcelableArrayList("filterIds") != null) {
				dpFilterPairs = savedInstanceState.getParcelableArrayList("filterIds").toArray(new DPObject[0]);
			}
			if (savedInstanceState.getParcelableArrayList("categorys") != null) {
				dpCategories = savedInstanceState.getParcelableArrayList("categorys").toArray(new DPObject[0]);
			}
			dpSelectedRangePair = savedInstanceState.getParcelable("selectedrange");
			dpSelectedCategory = savedInstanceState.getParcelable("selectedcategory");
			dpSelectedFilterPair = savedInstanceState.getParcelable("selectedfilter");
			// This key is always written in onSaveInstanceState, unlike the array keys, which are
			// skipped when null.
			dpDealList = savedInstanceState.getParcelableArrayList("deallist");
			if (savedInstanceState.getParcelableArrayList("naviTags") != null) {
				dpNaviTags = savedInstanceState.getParcelableArrayList("naviTags").toArray(new DPObject[0]);
			}
			moreFilterStr = savedInstanceState.getString("moreFilterStr");
		}

		rangeFilterFragment = (RangeFilterFragment) getSupportFragmentManager().findFragmentById(
				R.id.deal_list_fliter_fragment);
		rangeFilterFragment.setOnFilterItemClickListener(this);

		dealListFragment = (DealListFragment) getSupportFragmentManager().findFragmentById(R.id.deal_list_fragment);
		dealListFragment.setEmptyText(DEF_FILTER_EMPTY_MSG, false, true);
		dealListFragment.setOnDealListShouldUpdateListener(this);
		dealListFragment.setMoreFilterListener(this);
		dealListFragment.setNearbyMode(true);

		localBar = (LocalBar) findViewById(R.id.localbar);
		localBar.setvalue(locationService());
		localBar.setOnStartRelocateListener(new LocalBar.OnStartRelocateListener() {

			@Override
			public void onStartRelocate() {
				statisticsEvent("nearby", "nearby_locationrefresh", "", 0);
			}
		});

		dpRangePairs = DealRangeGroup.getRangePairs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first flag limits this to the first resume, so later resumes don't reset the list or
		// the filter bar.
		if (first) {
			if (dpNaviTags != null) {
				dealListFragment.setNaviTags(dpNaviTags);
			}
			dealListFragment.setExtraFilterString(moreFilterStr);
			dealListFragment.setDealList(dpDealList, true, null);
			rangeFilterFragment.updateNavs(dpSelectedCategory, dpSelectedRangePair, dpSelectedFilterPair);
			rangeFilterFragment.setNavs(dpCategories, dpRangePairs, dpFilterPairs);
		}
		first = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dpFilterPairs != null) {
			// The arrays are copied into ArrayLists because the Bundle stores parcelable lists and
			// not arrays.
			ArrayList<DPObject> al = new ArrayList<DPObject>();
			al.addAll(Arrays.asList(dpFilterPairs));
			outState.putParcelableArrayList("filterIds", al);
		}
		if (dpCategories != null) {
			ArrayList<DPObject> al = new ArrayList<DPObject>();
			al.addAll(Arrays.asList(dpCategories));
			outState.putParcelableArrayList("categorys", al);
		}
		outState.putParcelable("selectedrange", dpSelectedRangePair);
		outState.putParcelable("selectedcategory", dpSelectedCategory);
		outState.putParcelable("selectedfilter", dpSelectedFilterPair);
		outState.putParcelableArrayList("deallist", dpDealList);
		if (dpNaviTags != null) {
			ArrayList<DPObject> al = new ArrayList<DPObject>();
			al.addAll(Arrays.asList(dpNaviTags));
			outState.putParcelableArrayList("naviTags", al);
		}
		outState.putString("moreFilterStr", moreFilterStr);
	}

	@Override
	public void onLocationChanged(int type, Location location) {
		if (localBar != null) {
			localBar.setvalue(locationService());
		}
	}

	@Override
	public void onFilterItemClick(DPObject category, DPObject range, DPObject filterPair) {
		// statistics
		if (dpSelectedCategory != category) {
			moreFilterStr = null;
			dealListFragment.resetExtraFilter();
			statisticsEvent("nearby", "nearby_category_list", category.getString("Name"), 0);
		}
		if (dpSelectedRangePair != range) {
			statisticsEvent("nearby", "nearby_distance_list", range.getString("Name"), 0);
		}
		if (dpSelectedFilterPair != filterPair) {
			statisticsEvent("nearby", "nearby_sort_list", filterPair.getString("Name"), 0);
		}

		// The selection is stored before the location check, so it persists even when that check
		// returns early below.
		dpSelectedRangePair = range;
		dpSelectedCategory = category;
		dpSelectedFilterPair = filterPair;
		// With filter ID "2" and no coordinates yet, one location lookup is tried. If both values
		// are still 0, the method asks for GPS, shows a toast and returns without clearing the
		// list.
		if ("2".equals(filterPair.getString("ID")) && latitude == 0 && longitude == 0) {
			location = location();
			if (location != null) {
				latitude = location.latitude();
				longitude = location.longitude();
			}
			if (latitude == 0 && longitude == 0) {
				requestGpsSwitchOn();
				Toast.makeText(this, "正在定位,请稍后再试.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		dpDealList.clear();
		hasNext = true;
		errorMsg = null;
		// Hands the emptied list to the list fragment with hasNext true and no error, so the
		// fragment shows a fresh, loadable list for the new selection.
		dealListFragment.setDealList(dpDealList, hasNext, errorMsg);
	}

	@Override
	public void onDealListShouldUpdate(int currentPosition) {
		// Resets the paging state before the load, so a past error or end-of-list doesn't block
		// the new request.
		errorMsg = null;
		hasNext = true;
		loadDealList(currentPosition);
	}

	@Override
	public void onRequestStart(MApiRequest req) {

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse res) {
		if (req != searchRequest) {
			return;
		}
		// Re-enables the filter bar that page 0 disabled and marks the activity idle.
		rangeFilterFragment.setEnable(true);
		searchRequest = null;
		if (res.result() instanceof DPObject) {
			DPObject result = (DPObject) res.result();
			ArrayList<DPObject> al = new ArrayList<DPObject>();
			String id = null;
			try {
				// The deals go into al first, so only that page is passed to appendDeals. Any
				// exception while reading the result is logged, its message becomes errorMsg, and
				// al keeps whatever was added before the failure.
				al.addAll(Arrays.asList(result.getArray("List")));
				dpDealList.addAll(al);
				id = result.getString("QueryID");
				if (isFirstPage) {
					dpCategories = result.getArray("CategoryNavs");
					dpFilterPairs = result.getArray("FilterNavs");
					dpNaviTags = result.getArray("ScreeningList");
					dealListFragment.setNaviTags(dpNaviTags);
					rangeFilterFragment.setNavs(dpCategories, dpRangePairs, dpFilterPairs);
					// These links are static fields on DealBaseFragment, so every deal fragment
					// sees the values from the latest first page.
					DealBaseFragment.buyLink = result.getString("BuyLink");
					DealBaseFragment.selectLink = result.getString("SelectLink");
					DealBaseFragment.detailLink = result.getString("DetailLink");
				}
				hasNext = !result.getBoolean("IsEnd");
				errorMsg = null;
				// 根据返回的距离调整dpSelectedRangePair
				if (DealRangeGroup.rangeTypeToPair(result.getInt("Distance")) != null) {
					dpSelectedRangePair = DealRangeGroup.rangeTypeToPair(result.getInt("Distance"));
					rangeFilterFragment.updateNavs(dpSelectedCategory, dpSelectedRangePair, dpSelectedFilterPair);
				}
			} catch (Exception ex) {
				Log.i(TAG, ex.getLocalizedMessage());
				errorMsg = ex.getLocalizedMessage();
			}
			dealListFragment.appendDeals(al, hasNext, errorMsg, id);
			if (!TextUtils.isEmpty(id)) {
				statisticsEvent("tuan", "searchdealgn.bin", id, 0);
			}
		}
		// Cleared even when the result isn't a DPObject, so the next page won't reload the filter
		// options or mint a new request id.
		isFirstPage = false;
		isAutoExpand = false;
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse res) {
		if (req != searchRequest) {
			return;
		}
		rangeFilterFragment.setEnable(true);
		searchRequest = null;
		// hasNext keeps its value. errorMsg changes only when the response carries a message,
		// otherwise the previous value is passed.
		SimpleMsg simpleMsg = res.message();
		if (simpleMsg != null) {
			Log.i(TAG, res.message().toString());
			errorMsg = simpleMsg.toString();
		}
		dealListFragment.appendDeals(dpDealList, hasNext, errorMsg, null);
	}

	/**
	 * Loads one page of deals. Only one search runs at a time: a later-page call made while
	 * searchRequest is set is dropped, not queued, while a page 0 call replaces the running
	 * request. Page 0 clears the list, marks the first page and disables the
	 * filter bar until the request finishes or fails.
	 */
	private void loadDealList(int currentPage) {
		if (searchRequest != null && currentPage != 0) {
			Log.i(TAG, "already requesting");
			return;
		}
		if (currentPage == 0) {
			dpDealList.clear();
			isFirstPage = true;
			rangeFilterFragment.setEnable(false);
		}
		StringBuilder url = new StringBuilder("http://api.deals-service.example/");
		url.append("searchdealgn.bin?");
		url.append("cityid=").append(city().id());
		url.append("&distance=").append(dpSelectedRangePair.getString("ID"));
		url.append("&categoryid=").append(dpSelectedCategory.getInt("ID"));
		url.append("&filter=").append(dpSelectedFilterPair.getString("ID"));
		location = location();
		if (location != null) {
			latitude = location.latitude();
			longitude = location.longitude();
		}
		// A coordinate of exactly 0 is treated as unknown and left out. For example, with no fix
		// ever obtained, the URL has neither lat nor lng.
		if (latitude != 0) {
			url.append("&lat=" + FMT.format(latitude));
		}
		if (longitude != 0) {
			url.append("&lng=" + FMT.format(longitude));
		}
		// The page index from the list fragment is sent as is.
		url.append("&start=" + currentPage);
		// Sends 1 only from a fresh launch until the first response finishes, because
		// onRequestFinish clears the flag.
		url.append("&autoexpand=").append(isAutoExpand ? 1 : 0);
		if (!TextUtils.isEmpty(moreFilterStr)) {
			try {
				url.append("&screening=").append(URLEncoder.encode(moreFilterStr, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (Utils.isWifi(this)) {
			url.append("&network=wifi");
		} else {
			url.append("&network=mobile");
		}
		// A new random id is made for each first page. Later pages reuse it, so every page of one
		// search shares the same requestid.
		if (isFirstPage) {
			callId = UUID.randomUUID().toString();
		}
		url.append("&requestid=").append(callId);
		searchRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.DISABLED);
		mapiService().exec(searchRequest, this);
		recordPageView(url.toString());
	}

	@Override
	public boolean onGoBack() {
		// Returns the negation of dismissFilterDialog, so a dialog that was dismissed makes this
		// return false.
		return !rangeFilterFragment.dismissFilterDialog();
	}

	@Override
	public void onSubmit(String moreFilterStr) {
		// The new screening string is sent URL-encoded as the screening parameter on the next
		// load. Passing a null list with hasNext true resets the list fragment.
		this.moreFilterStr = moreFilterStr;
		dealListFragment.setDealList(null, true, null);
	}
}

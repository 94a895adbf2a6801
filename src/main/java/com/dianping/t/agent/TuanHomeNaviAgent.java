/*
 * Shows the home page's top category navigation as a single TopCatagory cell. It follows the same
 * order as the category grid: the per-city cached DPObject is shown first, then a request is
 * always sent, and a successful response is stored, cached and redrawn. Before any data arrives,
 * updateView falls back to the widget's default categories. The request is built with
 * BasicMApiRequest.mapiGet directly rather than the base mapiGet, so it is not in the base request
 * map; onDestory aborts it here instead.
 */
package com.dianping.t.agent;

import android.os.Bundle;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.t.ui.business.DPObjectCacheHelper;
import com.dianping.t.ui.fragment.TuanAgentFragment;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.TopCatagory;

public class TuanHomeNaviAgent extends TuanHomeCellAgent implements CityConfig.SwitchListener,
		RequestHandler<MApiRequest, MApiResponse>, TuanCellAgent.OnCellRefreshListener {
	
	public static final String CELL_ID = "10Navi";
	
	/**
	 * Holds the latest request; a refresh overwrites it without aborting the earlier one, and the
	 * identity check in onRequestFinish ignores the older response's data.
	 */
	private MApiRequest catagoryListRequest;
	private DPObject cellData;
	private TopCatagory topCatagory;
	
	public TuanHomeNaviAgent(Object fragment) {
		super(fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDefaultNaviCells();
		getFragment().cityConfig().addListener(this);
	}
	
	private void getDefaultNaviCells() {
		// The key includes the city id, so switching cities never shows another city's cached bar.
		DPObjectCacheHelper.getInstance(getContext()).getCache("categorynavign.bin." + cityId(), new DPObjectCacheHelper.OnRestoreCacheListener(){
			@Override
			public void onRestore(DPObject dp) {
				if (dp != null) {
					cellData = dp;
					dispatchAgentChanged(false);
				}
				// Sent whether or not the cache had an entry, so cached data is always refreshed.
				loadCategoryList();
			}
		});
	}
	
	@Override
	public void onAgentChanged(Bundle savedInstanceState) {
		super.onAgentChanged(savedInstanceState);
		if (getContext() == null) {
			return;
		}
		// The TopCatagory view is created once and reused for every update.
		if (topCatagory == null) {
			setupView();
		}
		updateView();
	}
	
	private void setupView() {
		topCatagory = new TopCatagory(getContext());
	}
	
	private void updateView() {
		removeAllCells();
		// Null data, before the cache or network answers, shows the widget's default categories.
		if (cellData != null) {
			topCatagory.setCatagory(cellData);
		} else {
			topCatagory.setDefaultCatagory();
		}
		addCell(CELL_ID, topCatagory);
	}
	
	
	/**
	 * For city 1 with a logged-in user and a known location the query is
	 * categorynavign.bin?cityid=1&token=…&lat=…&lng=…; each optional part is dropped when its
	 * condition fails.
	 */
	private void loadCategoryList() {
		String catagortListUrl = new StringBuilder(DEFAULT_TUAN_API_DOMAIN)
				.append("categorynavign.bin?").toString();
		StringBuilder sb = new StringBuilder(catagortListUrl);
		sb.append("cityid=").append(getFragment().city().id());
		if(getFragment().isLogined()) {
			sb.append("&token=").append(accountService().token());
		}		
		if(location() != null){
			sb.append("&lat=").append(location().latitude());
			sb.append("&lng=").append(location().longitude());
		}
		catagoryListRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.CRITICAL);
		mapiService().exec(catagoryListRequest, this);
	}
	
	@Override
	public void onCitySwitched(City oldCity, City tocity) {
		loadCategoryList();
	}
	
	@Override
	public void onRequestStart(MApiRequest mApiRequest) {
		
	}

	@Override
	public void onRequestProgress(MApiRequest mApiRequest, int count, int total) {
		
	}

	@Override
	public void onRequestFinish(MApiRequest mApiRequest, MApiResponse mApiResponse) {
		// Stores and caches the result only when it passes Utils.isDPObjectof and belongs to the
		// latest request.
		if (Utils.isDPObjectof(mApiResponse.result()) && catagoryListRequest == mApiRequest) {
			catagoryListRequest = null;
			cellData = (DPObject) mApiResponse.result();
			DPObjectCacheHelper.getInstance(getContext()).writeCache((DPObject)mApiResponse.result(), "categorynavign.bin." + cityId());
		}
		// Redraws after every finished request, even when the result was not stored.
		dispatchAgentChanged(false);
		if (getFragment() instanceof TuanAgentFragment) {
			((TuanAgentFragment) getFragment()).onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest mApiRequest, MApiResponse mApiResponse) {
		dismissDialog();
		if (catagoryListRequest == mApiRequest) {
			catagoryListRequest = null;
		}
		if (getFragment() instanceof TuanAgentFragment) {
			((TuanAgentFragment) getFragment()).onRefreshComplete();
		}
	}

	@Override
	public void onDestory() {
		super.onDestory();
		getFragment().cityConfig().removeListener(this);
		// Aborting here is needed because the request never entered the base class's map.
		if(catagoryListRequest != null){
			mapiService().abort(catagoryListRequest, this, true);
			catagoryListRequest = null;
		}
	}
	
	@Override
	public void onRefresh() {
		loadCategoryList();
	}

}

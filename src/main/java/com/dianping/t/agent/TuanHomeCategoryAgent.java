/*
 * Shows up to three home-page category tiles in a three-column grid. onCreate first restores the
 * per-city cached response and shows it if present, then always requests fresh data; a successful
 * response replaces cellData, rewrites the cache and triggers onAgentChanged, which builds the
 * view once and rebuilds the cells. City switches and pull-to-refresh resend the request. Tapping
 * a tile opens a web or deep link chosen by CellType and logs an event. Both finish and failure
 * tell a TuanAgentFragment that refreshing ended.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.t.adapter.CustomGridViewAdapter;
import com.dianping.t.ui.business.DPObjectCacheHelper;
import com.dianping.t.ui.fragment.TuanAgentFragment;
import com.dianping.t.widget.CustomGridView;
import com.dianping.util.DPUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TuanHomeCategoryAgent extends TuanHomeCellAgent implements MApiRequestHandler, CityConfig.SwitchListener,
		CustomGridView.OnItemClickListener, TuanCellAgent.OnCellRefreshListener {
	
	/**
	 * Used as a prefix: updateView adds cells "20Category0" to "20Category2", or "20Category"
	 * alone for the loading cell.
	 */
	public static final String CELL_ID = "20Category";

	CustomGridView categoryGrid;

	LinearLayout contentView;
	
	/**
	 * Null until the cache or the network supplies data; the adapter reads it directly, so it is
	 * only attached once this list is non-empty.
	 */
	ArrayList<DPObject> cellData;
	
	CategoryGridAdapter adapter;
	/**
	 * Non-null only while a request is pending; callbacks compare by identity, and updateView uses
	 * it to decide whether a loading cell is shown.
	 */
	private MApiRequest categoryReq;
	
	public TuanHomeCategoryAgent(Object fragment) {
		super(fragment);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDefaultCategoryCells();
		getFragment().cityConfig().addListener(this);
	}

	@Override
	public void onAgentChanged(Bundle savedInstanceState) {
		super.onAgentChanged(savedInstanceState);
		// Without a context no view can be inflated, so the update is skipped.
		if (getContext() == null) {
			return;
		}
		if (contentView == null) {
			setupView();
		}
		updateView();
	}
	
	private void setupView() {
		contentView = (LinearLayout) res.inflate(getContext(), com.dianping.t.R.layout.tuan_home_category_container, 
				getParentView(), false);
		categoryGrid = (CustomGridView) contentView.findViewById(com.dianping.t.R.id.category_grid);
		categoryGrid.setVerticalDivider(null);
		categoryGrid.setHorizontalDivider(null);
		categoryGrid.setEndHorizontalDivider(null);
		categoryGrid.setOnItemClickListener(this);
		if (adapter == null) {
			adapter = new CategoryGridAdapter();
		}
	}
	
	private void updateView() {
		removeAllCells();
		// With no data, a loading cell appears only while a request is pending; after a failure
		// the agent shows nothing.
		if (cellData == null || cellData.size() <= 0) {
			if (categoryReq != null) {
				addCell(CELL_ID, createLoadingCell());
			}
		} else {
			// Reattaching the adapter each time makes the grid pick up a cellData list replaced
			// since the last update.
			categoryGrid.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			addEmptyCell(CELL_ID + "0");
			addCell(CELL_ID + "1", contentView);
			addDividerLine(CELL_ID + "2");
		}
	}

	private void getDefaultCategoryCells() {
		// The cache key holds the city id, so each city keeps its own saved response.
		DPObjectCacheHelper.getInstance(getContext()).getCache("homemidadsgn.bin." + cityId(), new DPObjectCacheHelper.OnRestoreCacheListener(){
			@Override
			public void onRestore(DPObject dp) {
				if (dp != null) {
					cellData = new ArrayList<DPObject>(Arrays.asList(dp.getArray("List")));
					dispatchAgentChanged(false);
				}
				// Runs whether or not a cache entry existed, so cached tiles are always refreshed
				// from the network.
				sendCategoryRequest();
			}
		});
	}
	
	/**
	 * For city 1, no token and Wi-Fi the query becomes homemidadsgn.bin?cityid=1&network=wifi
	 * after the base domain.
	 */
	private void sendCategoryRequest() {
		StringBuilder sb = new StringBuilder(DEFAULT_TUAN_API_DOMAIN);
		sb.append("homemidadsgn.bin?");
		int cityid = cityId();
		String token = accountService().token();
		sb.append("cityid=").append(cityid);
		if (token != null) {
			sb.append("&token=").append(token);
		}
		if(DPUtils.isWIFIConnection(getContext())) {
			sb.append("&network=").append("wifi");
		}else {
			sb.append("&network=").append("mobile");
		}
		// mapiGet aborts any pending request to the same endpoint before this one is executed.
		this.categoryReq = mapiGet(this, sb.toString(), CacheType.CRITICAL);
		mapiService().exec(categoryReq, this);
	}
	
	@Override
	public void onRequestStart(MApiRequest mApiRequest) {
	}

	@Override
	public void onRequestProgress(MApiRequest mApiRequest, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest mApiRequest, MApiResponse mApiResponse) {
		dismissDialog();
		// A non-DPObject result leaves the data untouched but still ends the fragment's refresh.
		if (mApiResponse.result() instanceof DPObject) {
			DPObject dp = (DPObject) mApiResponse.result();
			// Only the latest request updates data and cache; responses from older requests just
			// trigger a redraw.
			if (categoryReq == mApiRequest) {
				categoryReq = null;
				cellData = new ArrayList<DPObject>(Arrays.asList(dp.getArray("List")));
				DPObjectCacheHelper.getInstance(getContext()).writeCache(dp, "homemidadsgn.bin." + cityId());
			}
			dispatchAgentChanged(false);
		}
		if (getFragment() instanceof TuanAgentFragment) {
			((TuanAgentFragment) getFragment()).onRefreshComplete();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest mApiRequest, MApiResponse mApiResponse) {
		dismissDialog();
		if (categoryReq == mApiRequest) {
			categoryReq = null;
		}
		if (getFragment() instanceof TuanAgentFragment) {
			((TuanAgentFragment) getFragment()).onRefreshComplete();
		}
	}
	
	class CategoryGridAdapter extends CustomGridViewAdapter {

		@Override
		public int getCount() {
			// Caps the grid at three tiles: five items give 3, two items give 2.
			return cellData.size() <= 3 ? cellData.size() : 3;
		}

		@Override
		public Object getItem(int position) {
			return cellData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			DPObject categoryCell = (DPObject) getItem(position);
			// A fresh view is inflated on every call; convertView is not reused.
			View view = res.inflate(getContext(), "tuan_category_item", null, false);
			TextView name = (TextView) view.findViewById(com.dianping.t.R.id.category_name);
			name.setText(categoryCell.getString("Title"));
			if (Build.VERSION.SDK_INT <= 10) {
				view.findViewById(com.dianping.t.R.id.catagory_mask).setVisibility(View.GONE);
			} else {
				view.findViewById(com.dianping.t.R.id.catagory_mask).setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	@Override
	public void onItemClick(CustomGridView gridView, View view, int position, long id) {
		doClick(cellData.get(position), String.valueOf(position));
	}

	private void doClick(DPObject item, String index) {
		// The instanceof test also returns early for a null item.
		if(!(item instanceof DPObject) || !item.isClass("Cell")) {
			return;
		}
		int cellType = item.getInt("CellType");
		if(cellType == 3){
			String target = item.getString("Extra");
			if(target != null && !"".equals(target))
				target = target.trim();
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://web?url=" + target));
				startActivity(intent);
			} catch (Exception e) {
				showToast("非法链接");
			}
		}else if(cellType == 4){
			String target = item.getString("Extra");
			if(target != null && !"".equals(target))
				target = target.trim();
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
				intent.putExtra("category_title", "category_" + item.getString("Title"));
				startActivity(intent);
			} catch (Exception e) {
				showToast("非法链接");
			}
		}
		
		// Logged for every Cell item, whatever its CellType, with the grid position as the index.
		ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("index", index));
		statisticsEvent("tuan", "tuan_home_minscene", item.getString("Title"), 0, nvp);
	}

	@Override
	public void onCitySwitched(City oldCity, City newCity) {
		sendCategoryRequest();
	}
	
	@Override
	public void onDestory() {
		super.onDestory();
		getFragment().cityConfig().removeListener(this);
		if (categoryReq != null) {
			mapiService().abort(categoryReq, this, true);
		}
	}

	@Override
	public void onRefresh() {
		sendCategoryRequest();
	}

}

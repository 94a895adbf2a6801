/*
 * Base agent for deal-page cells. It keeps every request made through mapiGet or mapiPost in a
 * request-to-handler map, so a new request to the same endpoint (the URL before its last '?')
 * aborts the pending one, and onDestory aborts whatever is still mapped. onDestory also
 * unregisters the agent from the city, account and location services when it implements the
 * matching listener interface, so subclasses get this just by implementing it. Helper methods
 * build spacer, divider and gray title views and add each one as a cell under the id the caller
 * gives.
 */
package com.dianping.t.agent;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dianping.accountservice.AccountListener;
import com.dianping.app.CityConfig;
import com.dianping.app.loader.CellAgent;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.locationservice.LocationListener;
import com.dianping.t.R;
import com.dianping.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TuanCellAgent extends CellAgent {
	
	/**
	 * Values are kept because mapiService().abort needs both the request and the handler it was
	 * executed with.
	 */
	private Map<MApiRequest, MApiRequestHandler> mapiRequestMap = new HashMap<MApiRequest, MApiRequestHandler>();
	
	/** padding for title cells **/
	private int pading10;
	/**
	 * Both paddings are dip values converted to pixels once for title cells; at density 1.5, 10dp
	 * gives 15px and 15dp gives 22.5px, which the int cast truncates to 22.
	 */
	private int pading15;
	
	public TuanCellAgent(Object fragment) {
		super(fragment);
		pading10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getContext().getResources()
				.getDisplayMetrics());
		pading15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getContext().getResources()
				.getDisplayMetrics());
	}

	/**
	 * Implemented by both home agents, whose onRefresh resends their data request.
	 */
	public interface OnCellRefreshListener{
		public void onRefresh();
	}
	
	public static final String DEFAULT_TUAN_API_DOMAIN = "https://app.t.shop-deals.example/";
	public static final String DEFAULT_PAY_API_DOMAIN = "http://api.p.shop-deals.example/";
	public static final String MC_URL = "http://mc.api.shop-deals.example/";
	public View getView(){ return null;}
	
	/**
	 * Only builds and registers the request; the caller must still pass it to mapiService().exec,
	 * as sendCategoryRequest does.
	 */
	public MApiRequest mapiGet(MApiRequestHandler handler, String url, CacheType defaultCacheType) {
		MApiRequest request = BasicMApiRequest.mapiGet(url, defaultCacheType);
		MApiRequest existedRequest = findRequest(mapiRequestMap.keySet(), request);
		if (existedRequest != null) {
			mapiService().abort(existedRequest, mapiRequestMap.get(existedRequest), true);
			mapiRequestMap.remove(existedRequest);
			Log.i(getClass().getSimpleName(), "abort an existed request with the same url: " + request.url());
		}
		mapiRequestMap.put(request, handler);
		return request;
	}
	
	/**
	 * Same replace-then-register steps as mapiGet, with params handed to
	 * BasicMApiRequest.mapiPost.
	 */
	public MApiRequest mapiPost(MApiRequestHandler handler, String url, String... params) {
		MApiRequest request = BasicMApiRequest.mapiPost(url, params);
		MApiRequest existedRequest = findRequest(mapiRequestMap.keySet(), request);
		if (existedRequest != null) {
			mapiService().abort(existedRequest, mapiRequestMap.get(existedRequest), true);
			mapiRequestMap.remove(existedRequest);
			Log.i(getClass().getSimpleName(), "abort an existed request with the same url: " + request.url());
		}
		mapiRequestMap.put(request, handler);
		return request;
	}
	
	/**
	 * Matches on the URL up to its last '?': a new request to homemidadsgn.bin?cityid=2 matches a
	 * pending homemidadsgn.bin?cityid=1, because that key starts with the prefix.
	 */
	private MApiRequest findRequest(Set<MApiRequest> keySet, MApiRequest request) {
		String url = request.url();
		int pos = url.lastIndexOf("?");
		// A URL with no query string never matches, so it never replaces an earlier request.
		if (pos < 0) {
			return null;
		}
		url = url.substring(0, pos);
		if (url.length() == 0) {
			return null;
		}
		// Returns the first hit in HashMap order; each put is preceded by removing a match, so
		// usually at most one exists.
		for (MApiRequest key : keySet) {
			if (key.url().startsWith(url)) {
				return key;
			}
		}
		return null;
	}
	
	@Override
	public void onDestory() {
		if (this instanceof CityConfig.SwitchListener) {
			getFragment().cityConfig().removeListener((CityConfig.SwitchListener) this);
		}
		
		if (this instanceof AccountListener) {
			accountService().removeListener((AccountListener) this);
		}
		
		if (this instanceof LocationListener) {
			getFragment().locationService().removeListener((LocationListener) this);
		}
		
		// Aborts run before super.onDestory so handlers are detached while the agent is still set
		// up.
		for (MApiRequest request : mapiRequestMap.keySet()) {
			mapiService().abort(request, mapiRequestMap.get(request), true);
			Log.i(getClass().getSimpleName(), "abort a request from the map with url: " + request.url());
		}
		
		super.onDestory();
	}
	
	public void addDividerCell(String cellId) {
		addDividerCell(cellId, com.dianping.t.R.drawable.home_cell_bottom);
	}
	
	/**
	 * A drawableId of 0 or less leaves the view without a background; addEmptyCell relies on this
	 * for a blank 15dp spacer.
	 */
	public void addDividerCell(String cellId, int drawableId) {
		View v = new View(getContext());
		if(drawableId > 0) {
			v.setBackgroundDrawable(res.getDrawable(drawableId));
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getFragment().getResources().getDisplayMetrics()));
		v.setLayoutParams(lp);
		addCell(cellId, v);
	}
	
	public void addEmptyCell(String cellId) {
		addDividerCell(cellId, 0);
	}
	
	public void addDividerLine(String cellId) {
		addDividerLine(cellId, com.dianping.t.R.drawable.gray_horizontal_line);
	}
	
	public void addDividerLine(String cellId, int drawableId) {
		View v = new View(getContext());
		if(drawableId > 0) {
			v.setBackgroundDrawable(res.getDrawable(drawableId));
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		addCell(cellId, v);
	}
	
	public void addTitleCell(String cellId, String title) {
		TextView t = new TextView(getContext());
		t.setText(title);
		t.setTextColor(res.getColor(R.color.text_color_gray));
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		t.setLayoutParams(lp);
		t.setGravity(Gravity.BOTTOM);
		t.setPadding(pading10, pading15, pading10, pading10);
		// getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
		// a second time.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_medium));
		addCell(cellId, t);
	}

}

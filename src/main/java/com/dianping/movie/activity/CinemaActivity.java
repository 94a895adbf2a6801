/*
 * Shows one cinema's page: shop details, showtime blocks, the cinema's own group deals and nearby
 * deals, each in its own layer inside a scroll view. onCreate takes the shop id from the launch
 * URI, with an optional movie id and date, or from a cinema object passed as an extra, and then
 * fetches the shop. Only a successful shop reply starts the showtime and nearby-deal requests.
 * Replies and failures are matched to their request, fill a layer and clear that request's field.
 * Once the tracked requests are done and a movie id was given, a handler message scrolls the page
 * down.
 */
package com.dianping.movie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.movie.widget.CinemaDealView;
import com.dianping.movie.widget.CinemaInfoView;
import com.dianping.movie.widget.CinemaNearbyDealView;
import com.dianping.movie.widget.MovieShowBlockListView;
import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CinemaActivity extends BaseNovaActivity implements
		MApiRequestHandler {
	/**
	 * Value the handler switches on; posting it triggers the smooth scroll, and it is removed
	 * before each post so only one scroll stays queued.
	 */
	private static final int MSG_WHAT_CHECK_HERFTO_MOVIESHOWBLOCK = 1; // 用于判断是否需要跳转至场次界面
	/**
	 * Set only when the launch intent carries a cinema extra; its nested Shop object seeds dpShop
	 * so the page can render before any network reply.
	 */
	private DPObject dpCinema = null; // 影院信息
	/**
	 * Replaced by each successful shop reply; the showtime request and both favorite calls read
	 * its ID, so they need it non-null.
	 */
	private DPObject dpShop = null; // 影院信息（Shop格式）
	private int movieid = 0; // 自动跳转至影片所在的场次
	/**
	 * Comes from the URI's shopid parameter or, failing that, from the cinema extra's shop ID; an
	 * empty value stops requestCinemaInfo from sending anything.
	 */
	private String shopid = ""; // 影院id
	private MApiRequest shopRequest;
	private MApiRequest movieShowBlockRequest;
	private MApiRequest cinemaNearbyDealRequest;
	/**
	 * Cleared in onCreate when the cinema extra already rendered the info layer; while true, the
	 * shop request shows a progress dialog and its reply re-renders the layer.
	 */
	private boolean needUpdateCinemaInfo = true; // 需要刷新影院信息
	/**
	 * Filled only from a digits-only specifieddate parameter, read as epoch milliseconds;
	 * otherwise null, and passed as-is to the showtime view.
	 */
	private Date specifiedDate; // 指定某一天进行观影
	private LinearLayout layerCinemaInfo; // 影院信息层
	private LinearLayout layerMovieShowBlock; // 影片放映场次层
	private LinearLayout layerCinemaDeal; // 影院团购
	private LinearLayout layerCinemaNearbyDeal; // 附近团购
	private ScrollView svCinemaScroll;
	/**
	 * Recomputed on each shop reply: true only when Deals.List has at least one entry.
	 */
	private boolean hasTuanModule = false; // 如果有团购信息则显示团购section
	private boolean hasSeatModule = false;
	private MApiRequest addFavoriteRequest;
	private MApiRequest removeFavoriteRequest;

	// 请求标记
	private boolean shopRequestReturned = false;
	/**
	 * Unlike the two returned flags, this turns true only after a non-empty showtime list is
	 * shown, so an empty or failed showtime reply blocks the auto-scroll.
	 */
	private boolean movieShowBlockRequestFinish = false;
	private boolean cinemaNearbyDealRequestReturned = false;

	@Override
	protected TitleBar initCustomTitle() {
		return TitleBar.build(this, 100);
	}

	@Override
	protected boolean swipeRight(MotionEvent e) {
		return false;
	};

	/**
	 * Last parsed showtime blocks; never null after a showtime reply of the right type, and empty
	 * when that reply had no List.
	 */
	ArrayList<DPObject> movieShowBlockList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		// A launch URI without shopid falls back to the cinema extra below.
		shopid = intent.getData().getQueryParameter("shopid");

		if (TextUtils.isEmpty(shopid)) {
			// Extra-based launch: a missing cinema extra ends the activity before any view is set
			// up.
			movieid = intent.getIntExtra("movieid", 0);
			dpCinema = intent.getParcelableExtra("cinema");
			if (dpCinema == null) {
				finish();
				return;
			}
			dpShop = dpCinema.getObject("Shop");
			// The id comes from the nested shop so requestCinemaInfo can still refresh it.
			shopid = String.valueOf(dpShop.getInt("ID"));
		}

		else {
			String strMovieId = intent.getData().getQueryParameter("movieid");
			// An absent or non-digit movieid yields 0, which disables the auto-scroll; for example
			// "12" gives 12 and "12a" gives 0.
			movieid = TextUtils.isEmpty(strMovieId) ? 0 : (TextUtils
					.isDigitsOnly(strMovieId)) ? Integer.parseInt(strMovieId)
					: 0;
			String strSpecifiedDate = intent.getData().getQueryParameter(
					"specifieddate");
			specifiedDate = TextUtils.isEmpty(strSpecifiedDate) ? null
					: (TextUtils.isDigitsOnly(strSpecifiedDate)) ? new Date(
							Long.parseLong(strSpecifiedDate)) : null;
		}
		// Drops any scroll message still queued before the page is built.
		handler.removeMessages(MSG_WHAT_CHECK_HERFTO_MOVIESHOWBLOCK);
		setContentView(R.layout.cinema_activity);

		svCinemaScroll = (ScrollView) findViewById(R.id.cinema_scroll);
		layerCinemaInfo = (LinearLayout) findViewById(R.id.layer_cinema_info);
		layerMovieShowBlock = (LinearLayout) findViewById(R.id.layer_movieshowblock);
		layerCinemaDeal = (LinearLayout) findViewById(R.id.layer_cinema_deal);
		layerCinemaNearbyDeal = (LinearLayout) findViewById(R.id.layer_cinema_nearby_deal);

		// All three arrival flags start false so the auto-scroll waits for fresh replies.
		shopRequestReturned = false;
		movieShowBlockRequestFinish = false;
		cinemaNearbyDealRequestReturned = false;

		// With a passed-in cinema the info layer shows at once, and the later shop reply only
		// updates data and adds the deal layer.
		if (dpCinema != null) {
			setCinemaInfo();
			needUpdateCinemaInfo = false;
		}

		// Sent in both launch modes; the follow-up requests depend on its reply.
		requestCinemaInfo();
	}

	@Override
	protected void onDestroy() {
		// Each pending request is aborted with this activity as handler and its field cleared
		// before the base teardown runs.
		if (shopRequest != null) {
			mapiService().abort(shopRequest, this, true);
			shopRequest = null;
		}
		if (movieShowBlockRequest != null) {
			mapiService().abort(movieShowBlockRequest, this, true);
			movieShowBlockRequest = null;
		}
		if (cinemaNearbyDealRequest != null) {
			mapiService().abort(cinemaNearbyDealRequest, this, true);
			cinemaNearbyDealRequest = null;
		}
		if (addFavoriteRequest != null) {
			mapiService().abort(addFavoriteRequest, this, true);
			addFavoriteRequest = null;
		}
		if (removeFavoriteRequest != null) {
			mapiService().abort(removeFavoriteRequest, this, true);
			removeFavoriteRequest = null;
		}
		super.onDestroy();
	}

	private void setCinemaInfo() {

		// Clearing first lets the method run again without stacking info views; the new view is
		// inflated unattached, inserted at index 0, and the title is set to the shop name.
		layerCinemaInfo.removeAllViews();
		CinemaInfoView view = (CinemaInfoView) LayoutInflater.from(this)
				.inflate(R.layout.cinema_info_view, layerCinemaInfo, false);
		view.setCinemaInfo(dpShop);
		layerCinemaInfo.addView(view, 0);
		layerCinemaInfo.setVisibility(View.VISIBLE);
		setTitle(dpShop.getString("Name"));
	}

	private void requestCinemaInfo() {
		// Skips when there is no shop id or a shop request is already in flight; the field is
		// reset when its reply or failure arrives.
		if (!TextUtils.isEmpty(shopid) && shopRequest == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("http://m.api.dianping.com/").append("shop.bin")
					.append("?shopid=" + Uri.encode(shopid));
			// Location is optional; when known, its latitude and longitude are appended, formatted
			// by Location.FMT.
			DPObject location = locationService().location();
			if (location != null) {
				sb.append("&lat=").append(Location.FMT.format(location.getDouble("Lat")));
				sb.append("&lng=").append(Location.FMT.format(location.getDouble("Lng")));
			}
			// Cache is disabled, so each call goes to the network.
			shopRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
			mapiService().exec(shopRequest, this);
			if (needUpdateCinemaInfo) {
				showProgressDialog("正在获取商户信息...");
			}
		}
	}

	private void requestCinemaNearbyDeal() {

		// Only one nearby-deal request runs at a time; the radius is fixed at 1000, and the token
		// is added only for an account with a non-empty token.
		if (cinemaNearbyDealRequest == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("https://app.t.dianping.com/").append("nearbydealsgn.bin")
					.append("?shopid=" + Uri.encode(shopid));
			sb.append("&distance=1000");
			if (getAccount() != null && !TextUtils.isEmpty(getAccount().token())) {
				sb.append("&token=" + accountService().token());
			}
			// Normal caching here, so a cached deal list may answer.
			cinemaNearbyDealRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
			mapiService().exec(cinemaNearbyDealRequest, this);
		}
	}

	private void requestMovieShowBlock() {
		// Called only after a successful shop reply, because the URL reads dpShop's ID; movieid is
		// added only when positive and the token only when logged in.
		if (movieShowBlockRequest == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("https://app.movie.dianping.com/").append("movieshowblocklistmv.bin")
					.append("?shopid=" + dpShop.getInt("ID")).append("&cityid=" + city().id()).append("&startindex=0");
			if (movieid > 0) {
				sb.append("&movieid=" + movieid);
			}
			if (isLogined()) {
				sb.append("&token=" + accountService().token());
			}

			movieShowBlockRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
			mapiService().exec(movieShowBlockRequest, this);
		}

	}

	/**
	 * 添加收藏
	 */
	public void addFavorite() {
		// Posts the shop id and account token; the reply only closes the dialog and changes no
		// local favorite state.
		addFavoriteRequest = BasicMApiRequest.mapiPost("https://m.api.dianping.com/addfavoriteshop.bin",
				"shopid", String.valueOf(dpShop.getInt("ID")), "token", accountService().token());
		mapiService().exec(addFavoriteRequest, this);
		showProgressDialog("正在收藏..");
	}

	/**
	 * 取消收藏
	 */
	public void removeFavorite() {
		// Same shape as addFavorite against the delete endpoint; also needs dpShop loaded.
		removeFavoriteRequest = BasicMApiRequest.mapiPost("https://m.api.dianping.com/delfavoriteshop.bin",
				"shopid", String.valueOf(dpShop.getInt("ID")), "token", accountService().token());
		mapiService().exec(removeFavoriteRequest, this);
		showProgressDialog("正在取消..");
	}

	@Override
	public void onRequestStart(MApiRequest req) {

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Replies are matched by reference to the stored request fields; one that matches none of
		// them only reaches the scroll check at the end.
		Object obj = resp.result();
		if (req == shopRequest) {
			// A non-Shop result skips both follow-up requests, so the showtime flag stays false
			// and no auto-scroll happens.
			if (Utils.isDPObjectof(obj, "Shop")) {
				dpShop = (DPObject) obj;
				// The reply's ID replaces the one taken from the launch, so later requests use it.
				shopid = String.valueOf(dpShop.getInt("ID"));
				if (needUpdateCinemaInfo) {
					dismissDialog();
					setCinemaInfo();
				}
				hasTuanModule = false;
				// For example, Deals with an empty List keeps hasTuanModule false and adds no deal
				// view.
				DPObject dpdeals = dpShop.getObject("Deals");
				if (dpdeals != null) {
					DPObject[] deals = dpdeals.getArray("List");
					if (deals != null && deals.length > 0) {
						hasTuanModule = true;
					}
				}
				if (hasTuanModule) {
					CinemaDealView dealView = (CinemaDealView) LayoutInflater.from(this).inflate(
							R.layout.cinema_deal_view, layerCinemaDeal, false);
					dealView.setCinemaDeal(dpShop.getObject("Deals").getArray("List"));
					layerCinemaDeal.addView(dealView, 0);
					layerCinemaDeal.setVisibility(View.VISIBLE);
				}
				// Chained here because the showtime URL needs dpShop's ID.
				requestMovieShowBlock();
				requestCinemaNearbyDeal();
			}
			// 影院请求返回
			shopRequestReturned = true;
			// Marked returned even when the result was not a Shop.
			shopRequest = null;
		} else if (req == movieShowBlockRequest) {
			if (Utils.isDPObjectof(obj, "MovieShowBlockList")) {
				DPObject resultList = (DPObject) obj;
				DPObject[] showBlocks = resultList.getArray("List");
				// A missing List becomes an empty list, so the size check below leaves the layer
				// hidden.
				movieShowBlockList = showBlocks == null ? new ArrayList<DPObject>() : new ArrayList<DPObject>(Arrays.asList(showBlocks));
				if (movieShowBlockList != null && movieShowBlockList.size() > 0) {
					MovieShowBlockListView view = (MovieShowBlockListView) LayoutInflater.from(this).inflate(
							R.layout.movie_show_block_list_view, layerMovieShowBlock, false);
					view.setMovieShowBlock(movieShowBlockList, dpShop, 2,
							specifiedDate, movieid);
					layerMovieShowBlock.addView(view, 0);
					layerMovieShowBlock.setVisibility(View.VISIBLE);
					movieShowBlockRequestFinish = true;
				}
			}
			movieShowBlockRequest = null;
		} else if (req == cinemaNearbyDealRequest) {
			// The flag below is set whether or not the result was a DealList; the view also gets
			// dpShop and the reply's MoreUrl.
			if (Utils.isDPObjectof(obj, "DealList")) {
				DPObject dpDeal = (DPObject) obj;
				DPObject[] dealList = dpDeal.getArray("List");
				String moreUrl = dpDeal.getString("MoreUrl");
				if (dealList != null && dealList.length > 0) {
					CinemaNearbyDealView nearbyDealView = (CinemaNearbyDealView) LayoutInflater.from(this).inflate(
							R.layout.cinema_nearby_deal_view, layerCinemaNearbyDeal, false);
					nearbyDealView.setCinemaNearbyDeal(dealList, dpShop, moreUrl);
					layerCinemaNearbyDeal.addView(nearbyDealView, 0);
					layerCinemaNearbyDeal.setVisibility(View.VISIBLE);
				}
			}
			cinemaNearbyDealRequestReturned = true;
			cinemaNearbyDealRequest = null;
		} else if (req == addFavoriteRequest) {
			// Favorite replies only close the progress dialog and free the request slot.
			dismissDialog();
			addFavoriteRequest = null;
		} else if (req == removeFavoriteRequest) {
			dismissDialog();
			removeFavoriteRequest = null;
		}
		// Runs after every reply, so whichever tracked request completes last triggers the scroll.
		checkHerfToMovieShowBlock();

	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// The dialog closes for every failed request; only the three page requests also show the
		// server message and reset their fields.
		dismissDialog();
		SimpleMsg msg = resp.message();
		if (req == shopRequest) {
			Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
			shopRequestReturned = true;
			shopRequest = null;
		} else if (req == movieShowBlockRequest) {
			Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
			// A failed showtime request keeps the scroll from firing for this page load.
			movieShowBlockRequestFinish = false;
			movieShowBlockRequest = null;
		} else if (req == cinemaNearbyDealRequest) {
			Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
			cinemaNearbyDealRequestReturned = true;
			cinemaNearbyDealRequest = null;
		}
		checkHerfToMovieShowBlock();

	}

	/**
	 * Built in a field initializer, so it uses the looper of the thread constructing the activity;
	 * the scroll runs on a later pass of that looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 检查是否所有的请求都已经返回，且有从电影集合中跳转过来的时候（有movieid），才会自动移至场次界面
			case MSG_WHAT_CHECK_HERFTO_MOVIESHOWBLOCK:
				// The scroll target is the info layer's height, read when the message is handled
				// rather than when it is posted.
				int movieShowBlockTop = (layerCinemaInfo).getHeight();
				svCinemaScroll.setSmoothScrollingEnabled(true);
				svCinemaScroll.smoothScrollTo(0, movieShowBlockTop);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 判断是否所有的请求都已经返回，且有从电影集合中跳转过来的时候（有movieid），才会自动移至场次界面
	 */
	private void checkHerfToMovieShowBlock() {
		// Needs the shop returned, a showtime list shown, the nearby deals returned and a movie id
		// from the launch; a launch without movieid never scrolls.
		if (shopRequestReturned && movieShowBlockRequestFinish && cinemaNearbyDealRequestReturned && movieid != 0) {
			// Removing first keeps a single scroll queued even if this runs after several replies.
			handler.removeMessages(MSG_WHAT_CHECK_HERFTO_MOVIESHOWBLOCK);
			handler.sendEmptyMessage(MSG_WHAT_CHECK_HERFTO_MOVIESHOWBLOCK);
		}
	}
}

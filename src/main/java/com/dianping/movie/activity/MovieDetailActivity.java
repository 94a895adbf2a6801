/*
 * Shows one movie's info and description, taken either from a movie object passed in the intent or
 * from a detail request by id. onCreate reads id, hasmovieshow and flag from the launch URI, falls
 * back to intent extras when no id was found, and derives whether to show the grade. setMovieData
 * then fills both views from dpMovie.
 */
package com.dianping.movie.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.movie.widget.MovieDescView;
import com.dianping.movie.widget.MovieInfoView;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;

public class MovieDetailActivity extends BaseNovaActivity implements MApiRequestHandler {
	private MovieInfoView movieInfoView;
	private MovieDescView movieDescView;
	private MApiRequest movieDetailRequest;
	private DPObject dpMovie = null; // 电影信息
	private int movieId = 0;
	private boolean hasMovieShow = false; // movie是否有场次（即能否进行购票）
	private int flag = 0; // 表示入口来源
	/**
	 * True when the movie has showtimes, except when the entry flag is 2.
	 */
	private boolean showGrade = false; // 用于显示影片的评分
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		
		Uri uri = intent.getData();
		if (uri != null) {
			try {
				// Parsing stops at the first non-numeric value and keeps what was already set; for
				// example id=12&hasmovieshow=x gives movieId 12, hasMovieShow false and flag 0.
				movieId = uri.getQueryParameter("id") == null ? 0 : Integer.parseInt(uri.getQueryParameter("id"));
				hasMovieShow = uri.getQueryParameter("hasmovieshow") == null ? false : Integer.parseInt(uri
						.getQueryParameter("hasmovieshow")) == 1 ? true : false;
				flag = uri.getQueryParameter("flag") == null ? 0 : Integer.parseInt(uri.getQueryParameter("flag"));
			} catch (NumberFormatException e) {
			}
			showGrade = hasMovieShow == true ? true : false;
			if (showGrade == true && flag == 2) {
				showGrade = false;
			}

		}
		// No usable id from the URI: flag 3 takes a bare movieid extra and treats a positive id as
		// having showtimes; any other flag takes the movie object, whose presence later skips the
		// network request.
		if (movieId == 0) {
			flag = intent.getIntExtra("flag", 0);
			if (flag == 3) {
				movieId = intent.getIntExtra("movieid", 0);
				if (movieId > 0) {
					hasMovieShow = true;
				}
			} else {
				dpMovie = intent.getParcelableExtra("movie");
				movieId = dpMovie == null ? 0 : dpMovie.getInt("ID");
				hasMovieShow = intent.getIntExtra("hasmovieshow", 0) == 1;
			}
			// Recomputed because the extras may have changed hasMovieShow and flag.
			showGrade = hasMovieShow == true ? true : false;
			if(showGrade == true&&flag==2){
				showGrade = false;
			}
		}
		setContentView(R.layout.movie_detail_activity);
		movieInfoView = (MovieInfoView) findViewById(R.id.movie_info_view);
		movieDescView = (MovieDescView) findViewById(R.id.movie_desc_view);

		// A passed-in movie renders at once; otherwise the detail is fetched by movieId, which may
		// still be 0.
		if (dpMovie != null) {
			setMovieData();
		} else {
			requestMovieDetail();
		}
	}

	@Override
	protected void onDestroy() {
		if (movieDetailRequest != null) {
			mapiService().abort(movieDetailRequest, this, true);
			movieDetailRequest = null;
		}
		super.onDestroy();
	}

	/**
	 * 请求movie详情
	 */
	private void requestMovieDetail() {
		// At most one detail request is in flight; cache is disabled.
		if (movieDetailRequest == null) {
			movieDetailRequest = BasicMApiRequest.mapiGet("http://app.movie.dianping.com/"
					+ "moviedetailmv.bin?id=" + movieId, CacheType.DISABLED);
			mapiService().exec(movieDetailRequest, this);
			showProgressDialog("正在获取影片信息...");
		}
	}
	@Override
	public void onRequestStart(MApiRequest req) {

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// The dialog closes for any reply; a result that is not a Movie leaves both views
		// unfilled.
		dismissDialog();
		Object obj = resp.result();
		if (req == movieDetailRequest) {
			if (Utils.isDPObjectof(obj, "Movie")) {
				dpMovie = (DPObject) obj;
				this.setMovieData();
			}

			movieDetailRequest = null;
		}

	}
	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissDialog();
		SimpleMsg msg = resp.message();
		if (req == movieDetailRequest) {
			Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
			movieDetailRequest = null;
		}

	}
	/** 设置影片信息 */
	private void setMovieData() {
		// Needs dpMovie non-null; showGrade and the detail-page source constant are passed to the
		// info view.
		this.setTitle(dpMovie.getString("Name"));
		movieInfoView.setMovieInfo(dpMovie, showGrade, MovieInfoView.FROM_MOVIEDETAIL);
		movieDescView.setMovieDesc(dpMovie);
	}
	@Override
	protected boolean swipeRight(MotionEvent ev) {
		return false;
	}
}

/*
 * Shows a horizontally paged banner of announcements from a JSON array. setAnnounce keeps only
 * entries inside their begin/end time that have an http image, and builds one view for each. The
 * adapter repeats those views over a count four times larger, starting mid-range so paging appears
 * to wrap. A Handler moves to the next page every five seconds while the layout is attached. Taps
 * open a link or show a dialog; the close button hides the layout and stores title hashes in the
 * SharedPreferences passed in.
 */
package com.dianping.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ViewFlipper;

import com.dianping.app.DPApplication;
import com.dianping.statistics.StatisticsService;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.DPUtils;
import com.dianping.util.DateUtil;
import com.dianping.util.Log;
import com.dianping.util.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceLayout extends FrameLayout implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	public static final int ANNOUNCELAY_HEAD_ID = 1111;

	/**
	 * Each MSG_AUTO_FLIP flips and then reposts itself, so the loop runs until stopAutoFlip
	 * removes the pending message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_FLIP:
				autoFlip();
				startAutoFlip();
				break;
			}
		}
	};
	private static final int MSG_AUTO_FLIP = 1001;
	private static final int AUTO_FLIP_INTERVAL = 5000;
	protected ViewPager mPager;
	/**
	 * Used both in the adapter count and in the start position, and as the item count that
	 * triggers the extra copied views.
	 */
	protected static final int MULTIPLE = 2;

	/**
	 * Set on every touch event the pager dispatches, not only on release.
	 */
	private long mLastTouchUpTime;
	protected JSONArray mAnnounceJsonArray;
	protected SharedPreferences mPref;
	protected ImageView mBtnClose;
	protected List<View> mImageViews = new ArrayList<View>();
	protected int mItemSize;
	protected NavigationDot mNaviDot;

	public AnnounceLayout(Context context) {
		this(context, null);
	}

	public AnnounceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * A flip is skipped if a touch happened within the interval. Example: 3 views give a count of
	 * 12; from page 11 the next page would be 12, so it jumps to 3*2=6, which shows view 6%3=0.
	 */
	private void autoFlip() {
		if (SystemClock.elapsedRealtime() - mLastTouchUpTime >= AUTO_FLIP_INTERVAL) {
			int position = mPager.getCurrentItem() + 1;

			if (position >= mPager.getAdapter().getCount()) {
				position = mImageViews.size() * MULTIPLE;
			}
			mPager.setCurrentItem(position);
		}
	}

	protected void startAutoFlip() {
		// Removing first keeps at most one message queued; with fewer than two views nothing is
		// scheduled.
		stopAutoFlip();
		if (mImageViews.size() >= 2) {
			mHandler.sendEmptyMessageDelayed(MSG_AUTO_FLIP, AUTO_FLIP_INTERVAL);
		}
	}

	protected void stopAutoFlip() {
		mHandler.removeMessages(MSG_AUTO_FLIP);
	}

	@Override
	public void onClick(View v) {
		// The tag is set only together with the listener, on items with non-empty content.
		Announce announce = (Announce) v.getTag();
		if (announce != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			String content = announce.mContent;
			Uri data;
			if (content.startsWith("http://")) {
				String url;
				try {
					url = URLEncoder.encode(content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(e.toString());
					return;
				}
				data = Uri
						.parse("dptuan://announce?title=\u516c\u544a&url="
								+ url);
				if (content.endsWith(".png") || content.endsWith(".jpg")
						|| content.endsWith(".jpeg") || content.endsWith(".gif")) {
					data = Uri.parse("dptuan://web?title=\u516c\u544a&url="
							+ url);
				}
				i.setData(data);
				// A missing handler for the link is ignored without any message.
				try {
					getContext().startActivity(i);
				} catch (Exception e) {

				}
			} else if (content.startsWith("dptuan://")) {
				data = Uri.parse(content);
				i.setData(data);
				try {
					getContext().startActivity(i);
				} catch (Exception e) {

				}
			} else {
				// Any other content is shown as plain text in a dialog whose only button just
				// closes it.
				new AlertDialog.Builder(getContext())
						.setTitle("\u516c\u544a\u680f").setMessage(content)
						.setPositiveButton("\u5173\u95ed", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
			// The tap is logged with the title after every branch; the only exception is a failed
			// encoding, which returns earlier.
			StatisticsService statisticsService = (StatisticsService) DPApplication
					.instance().getService("statistics");
			statisticsService.event("index5", "index5_ad", announce.mTitle, 0,
					null);
		}
	}
	
	/**
	 * Builds a header frame holding the pager, a close button at the right, vertically centred,
	 * and dots at the bottom left. The adapter is empty until setAnnounce is called.
	 */
	private void initView(Context context) {
		FrameLayout layHeader = new FrameLayout(getContext());
		layHeader.setId(ANNOUNCELAY_HEAD_ID);
		layHeader.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		mPager = new MyPager(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

		mPager.setLayoutParams(flp);
		mPager.setAdapter(new MyPagerAdapter());
		mPager.setOnPageChangeListener(this);
		layHeader.addView(mPager);

		mBtnClose = new ImageView(context);
		mBtnClose.setImageResource( R.drawable.announcement_close);
		mBtnClose.setScaleType(ScaleType.CENTER);
		 flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		flp.setMargins(0, 0, DPUtils.dip2px(getContext(), 10), 0);
		mBtnClose.setLayoutParams(flp);
		layHeader.addView(mBtnClose);

		// setBtnOnCloseListener replaces this default, which hides the layout and records what was
		// closed.
		mBtnClose.setOnClickListener(new OnCloseBtnClickListener());

		mNaviDot = new NavigationDot(getContext(), true);
		flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		flp.setMargins(Utils.dip2px(context, 10), 0, 0,
                Utils.dip2px(context, 6));
		mNaviDot.setLayoutParams(flp);
		layHeader.addView(mNaviDot);

		addView(layHeader);
	}

	public void setCloseDrawable(int id) {
		mBtnClose.setImageResource(id);
	}

	public void setNavigationDotNormalDrawable(int id) {
		mNaviDot.setDotNormalId(id);
	}

	public void setNavigationDotPressedDrawable(int id) {
		mNaviDot.setDotPressedId(id);
	}

	public void hideCloseButton() {
		ViewUtil.hideView(mBtnClose, true);
	}

	/**
	 * pref must be set before the close button is tapped, because the default close listener
	 * writes to it.
	 */
	public void setAnnounce(JSONArray announceJsonArray, SharedPreferences pref) {
		mAnnounceJsonArray = announceJsonArray;
		mPref = pref;

		onAnnounceChanged();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAutoFlip();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoFlip();
	}

	/**
	 * A null array leaves the current views untouched. Otherwise the list is rebuilt from scratch.
	 */
	private void onAnnounceChanged() {
		if (mAnnounceJsonArray != null) {

			mImageViews.clear();

			JSONObject announce = null;
			int announceCount = 0;
			final int totalCount = mAnnounceJsonArray.length();
			View firstView = null;
			View lastView = null;
			for (int i = 0; i < totalCount; i++) {
				try {
					announce = mAnnounceJsonArray.getJSONObject(i);
				} catch (JSONException e) {
					Log.e(e.toString());
					continue;
				}
				// Times are in seconds; a missing field reads as 0, and an endTime of 0 always
				// fails the check.
				if (!isAnnounceValid(announce.optLong("beginTime"),
						announce.optLong("endTime"))) {
					continue;
				}

				String title = announce.optString("title");
				String content = announce.optString("content");
				String image = announce.optString("image");
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER);
				View announceItem = null;
				// Entries without an http image get no view and are not counted.
				if (!TextUtils.isEmpty(image) && image.startsWith("http://")) {
					announceItem = new AdaptiveNetworkImageView(getContext());		
					announceItem.setLayoutParams(flp);
					((AdaptiveNetworkImageView) announceItem)
							.setScaleType(ScaleType.FIT_XY);
					((AdaptiveNetworkImageView) announceItem).setImage(image);

					if (!TextUtils.isEmpty(content)) {
						announceItem.setTag(new Announce(title, content));
						announceItem.setOnClickListener(this);
					}

					// Second views of the first two items are built here and used only when
					// exactly two items exist. With just two views, pages next to each other would
					// need the same View twice, and a View can have only one parent.
					if (announceCount < MULTIPLE) {
						if (announceCount == 0) {
							firstView = new AdaptiveNetworkImageView(
									getContext());
							firstView.setLayoutParams(flp);
							((AdaptiveNetworkImageView) firstView)
									.setScaleType(ScaleType.FIT_XY);
							((AdaptiveNetworkImageView) firstView)
									.setImage(image);

							if (!TextUtils.isEmpty(content)) {
								firstView
										.setTag(new Announce(title, content));
								firstView.setOnClickListener(this);
							}

						}else if (announceCount == 1) {
							lastView = new AdaptiveNetworkImageView(getContext());
							lastView.setLayoutParams(flp);
							((AdaptiveNetworkImageView) lastView)
									.setScaleType(ScaleType.FIT_XY);
							((AdaptiveNetworkImageView) lastView).setImage(image);

							if (!TextUtils.isEmpty(content)) {
								lastView.setTag(new Announce(title, content));
								lastView.setOnClickListener(this);
							}
						}
					}
				}
				if (announceItem != null) {
					mImageViews.add(announceItem);
					announceCount++;
				}
			}

			// With exactly one item the dots are hidden.
			mNaviDot.setTotalDot(announceCount);
			if (announceCount == 1) {
				ViewUtil.hideView(mNaviDot, true);
			} else {
				ViewUtil.showView(mNaviDot);
			}

			// With two items the list becomes A, B, A', B', so the adapter has four distinct
			// views.
			if (announceCount == MULTIPLE) {
				mImageViews.add(firstView);
				mImageViews.add(lastView);
			}

			// mItemSize holds the real item count, which is smaller than the list size in the
			// two-item case, for the dot index.
			mItemSize = announceCount;
			mPager.getAdapter().notifyDataSetChanged();
			if (announceCount > 1) {
				// Example: with two items, 4 views give a count of 16, and the pager starts at 8,
				// which shows view 0 with dot 8%2=0.
				mPager.setCurrentItem(mImageViews.size() * MULTIPLE);
			}

		}
	}

	public void setBtnOnCloseListener(OnClickListener listener) {
		if (mBtnClose != null) {
			mBtnClose.setOnClickListener(listener);
		}
	}

	/**
	 * Both bounds are exclusive; the seconds are scaled to milliseconds before comparing with the
	 * current time.
	 */
	private boolean isAnnounceValid(long beginTime, long endTime) {
		long currentMs = DateUtil.currentTimeMillis();
		return beginTime * 1000 < currentMs && endTime * 1000 > currentMs;
	}

	private class OnCloseBtnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			StatisticsService statisticsService = (StatisticsService) DPApplication
					.instance().getService("statistics");
			statisticsService.event("index5", "index5_ad_cancel", "", 0, null);

			ViewUtil.hideView(AnnounceLayout.this, true);
			SharedPreferences.Editor editor = mPref.edit();
			// Stored as comma-joined hashes with a trailing comma; split drops the trailing empty
			// element.
			String announcesHashCode = mPref.getString("announce_list", null);

			List<String> hashCodeList = new ArrayList<String>(20);
			if (!TextUtils.isEmpty(announcesHashCode)) {
				hashCodeList.addAll(Arrays.asList(announcesHashCode.split(",")));
			}

			// Every entry in the array counts, expired ones included. New hashes go to the front,
			// existing ones are skipped, and only the first 20 are kept.
			for (int i = 0; i < mAnnounceJsonArray.length(); i++) {
				try {
					String title = mAnnounceJsonArray.getJSONObject(i)
							.optString("title");
					if (!hashCodeList.contains(title.hashCode() + "")) {
						hashCodeList.add(0, title.hashCode() + "");
					}
				} catch (JSONException e) {
					Log.e(e.toString());
				}
			}

			StringBuilder announceHashCode = new StringBuilder();
			if (hashCodeList.size() > 20) {
				hashCodeList = hashCodeList.subList(0, 20);
			}
			for (String hashCode : hashCodeList) {
				announceHashCode.append(hashCode).append(",");
			}

			editor.putString("announce_list", announceHashCode.toString());
			// commit writes synchronously and also sets the announce_closed flag.
			editor.putBoolean("announce_closed", true).commit();
		}
	}

	class MyPager extends ViewPager {
		private GestureDetector mGestureDetector;
		View.OnTouchListener mGestureListener;

		public MyPager(Context context) {
			this(context, null);
		}

		public MyPager(Context context, AttributeSet attrs) {
			super(context, attrs);
			mGestureDetector = new GestureDetector(context,
					new MyGestureListener());
			// Disable fading edge
			this.setFadingEdgeLength(0);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Feeds the five-second pause check in autoFlip.
			mLastTouchUpTime = SystemClock.elapsedRealtime();
			// onScroll returns true only when |dx| > |dy|. For a mostly horizontal drag the parent
			// is told not to intercept, so the pager keeps the swipe.
			if (mGestureDetector.onTouchEvent(ev)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return super.dispatchTouchEvent(ev);
		}

		class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return Math.abs(distanceY) < Math.abs(distanceX);
			}
		}

	}

	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// With zero or one view the real size is used and there is no wrapping.
			if (mImageViews.size() < 2)
				return mImageViews.size();
			return mImageViews.size() * 2 * MULTIPLE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Views are never removed, so each stays in the container once it has been added.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			try {
				// Adding a view that is already attached throws; the exception is logged and the
				// same view is still returned.
				container.addView(
						mImageViews.get(position % mImageViews.size()), 0);

			} catch (Exception e) {
				Log.e(e.getLocalizedMessage());
			}
			return mImageViews.get(position % mImageViews.size());
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The zero check avoids a division by zero. Example: two items with four views, page 9
		// selects dot 9%2=1.
		if (mItemSize != 0)
			mNaviDot.setCurrentIndex(position % mItemSize);
	}

	public class MyFlipper extends ViewFlipper {

		public MyFlipper(Context context) {
			super(context);
		}

		public MyFlipper(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * An IllegalArgumentException from the superclass detach is swallowed, and flipping is
		 * stopped instead.
		 */
		@Override
		public void onDetachedFromWindow() {
			try {
				super.onDetachedFromWindow();
			} catch (IllegalArgumentException e) {

				stopFlipping();
			}
		}
	}

	/**
	 * The title is used for the statistics event, and the content decides what a tap opens.
	 */
	class Announce {
		String mTitle;
		String mContent;

		public Announce(String title, String content) {
			mTitle = title;
			mContent = content;
		}
	}

	class AdaptiveNetworkImageView extends NetworkImageView {
		public AdaptiveNetworkImageView(Context context) {
			this(context, null);
		}

		public AdaptiveNetworkImageView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public AdaptiveNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		} 
 
		/**
		 * Scales the bitmap to the screen width and keeps its aspect ratio. Example: a 640x200
		 * bitmap on a 1080-pixel screen gives 1080x(200*1080/640)=1080x337. The original is
		 * recycled only when a new bitmap was created.
		 */
		@Override
		public void setImageBitmap(Bitmap bmp) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int newWidth = DPUtils.getScreenWidthPixels(getContext());
			Bitmap newBmp = Bitmap.createScaledBitmap(bmp, newWidth, height
					* newWidth / width, true);
			if (newBmp != bmp && !bmp.isRecycled()) {
				bmp.recycle();
			} 
			super.setImageBitmap(newBmp);
			// The pager height follows the height of whichever image loaded last.
			mPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					newBmp.getHeight(), Gravity.CENTER_HORIZONTAL));
		}
	}
}

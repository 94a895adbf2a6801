/*
 * Shows a rotating banner of time-limited announcements parsed from a JSON array, each as an image
 * or text item in a ViewFlipper, with a dot indicator and a close button layered over it in this
 * FrameLayout. setAnnouncements must run before the close button is used, because closing reads
 * the preferences and array it stores. A fast horizontal fling on the flipper or a tappable item
 * moves one item and restarts the five-second auto flip. Tapping an item opens its content as a
 * web page, an app deep link or a dialog; closing records the titles' hash codes in preferences.
 */
package com.dianping.t.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dianping.app.DPApplication;
import com.dianping.statistics.StatisticsService;
import com.dianping.t.R;
import com.dianping.util.DateUtil;
import com.dianping.widget.NavigationDot;
import com.dianping.widget.NetworkImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementLayout extends FrameLayout implements View.OnClickListener, View.OnTouchListener  {

	private ViewFlipper flipper;
	private JSONArray announces;
	private Animation PUSH_LEFT_IN;
	private Animation PUSH_LEFT_OUT;
	private Animation PUSH_RIGHT_IN;
	private Animation PUSH_RIGHT_OUT;
	private SharedPreferences preferences;
	private NavigationDot navigationDot;
	
	/**
	 * Milliseconds, used for both the flipper's interval and the dot indicator's so the two stay
	 * in step.
	 */
	private static final int DELEAYED_TIME=5000;
	
	private OnAnnounceCloseListener mOnAnnounceCloseListener;

	public AnnouncementLayout(Context context) {
		this(context, null);
	}
	
	public AnnouncementLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every showNext/showPrevious also moves the dot indicator, so the highlighted dot tracks
		// the shown item; navigationDot is created at the end of this constructor, before any flip
		// can happen.
		flipper = new ViewFlipper(context) {
			@Override
			public void showNext() {
				super.showNext();
				navigationDot.moveToNext();
			}
			
			@Override
			public void showPrevious() {
				super.showPrevious();
				navigationDot.moveToPrevious();
			}
		};
		flipper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,Gravity.CENTER_HORIZONTAL));
		flipper.setBackgroundResource(R.drawable.common_bulletin_bg);
		flipper.setFlipInterval(DELEAYED_TIME);
		addView(flipper);
		
		PUSH_LEFT_IN = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
		PUSH_LEFT_OUT = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out);
		PUSH_RIGHT_IN = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
		PUSH_RIGHT_OUT = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);
		
		// The left-push pair is the default; a rightward fling switches to the right-push pair and
		// then restores this default.
		resetAnimation();
		
		ImageView btnClose = new ImageView(context);
		btnClose.setImageResource(R.drawable.common_bulletin_btn_close);
		btnClose.setScaleType(ImageView.ScaleType.CENTER);
		btnClose.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		addView(btnClose);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((StatisticsService)DPApplication.instance().getService("statistics")).event("home", "home_ad_close", "", 0, null);
				setVisibility(View.GONE);
				SharedPreferences.Editor editor = preferences.edit();
				// Keeps a comma-separated list of title hash codes in "announces_hashcode": stored
				// entries stay, each new hash goes to the front, and the list is cut to the 20
				// newest. Example: stored "7,9," and titles hashing to 5 and 7 give "5,7,9,";
				// split drops the trailing empty piece on the next read. Every entry in the array
				// is recorded, including ones skipped as out of date.
				String announcesHashCode = preferences.getString("announces_hashcode", null);
				List<String> hashCodeList = new ArrayList<String>(20);
				if (!TextUtils.isEmpty(announcesHashCode)) {
					hashCodeList.addAll(Arrays.asList(announcesHashCode.split(",")));
				}
				try {
					for (int i=0; i<announces.length(); i ++) {
						String title = announces.getJSONObject(i).optString("title");
						if (!hashCodeList.contains("" + title.hashCode())) {
							hashCodeList.add(0, "" + title.hashCode());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				StringBuilder announceHashCode = new StringBuilder();
				if (hashCodeList.size() > 20) {
					hashCodeList = hashCodeList.subList(0, 20);
				}
				for (String hashCode : hashCodeList) {
					announceHashCode.append(hashCode).append(",");
				}
				editor.putString("announces_hashcode", announceHashCode.toString());
				// The closed flag goes into the same editor as the hash list, so this single
				// commit writes both.
				editor.putBoolean("announce_closed", true).commit();
				if (null != mOnAnnounceCloseListener){
					mOnAnnounceCloseListener.onClose();
				}
			}
		});
		// Long-clickable lets the flipper take the down event and so receive the rest of the
		// gesture that fling detection needs.
		flipper.setLongClickable(true);
		flipper.setOnTouchListener(this);
		
		navigationDot=new NavigationDot(getContext(), true);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		lp.setMargins(0, 0, 0, 6);
		navigationDot.setLayoutParams(lp);
		navigationDot.setFlipInterval(DELEAYED_TIME);
		addView(navigationDot);
		}
	
	/**
	 * 开始播放图片自动切换
	 */
	public void startFlipping(){
		flipper.startFlipping();
	}
	
	/**
	 * 结束播放图片自动切换
	 */
	public void stopFlipping(){
		flipper.stopFlipping();
	}
	
	public void moveToPrevious(){
		flipper.showPrevious();
		
	}
	
	public void moveToNext(){
		flipper.showNext();
	}
	
	private void resetAnimation() {
		flipper.setInAnimation(PUSH_LEFT_IN);
		flipper.setOutAnimation(PUSH_LEFT_OUT);
	}
	
	/**
	 * Null input changes nothing. Otherwise items are rebuilt from scratch: only entries whose
	 * time window covers now and that have an http image or a non-empty title are added, and only
	 * those with non-empty content react to taps.
	 */
	public void setAnnouncements(JSONArray announces, SharedPreferences preferences) {
		if (announces != null) {
			flipper.removeAllViews();
			this.preferences = preferences;
			this.announces = announces;
			int announceCount = 0;

			for (int i = 0; i < announces.length(); i++) {
				try {
					JSONObject announce = announces.getJSONObject(i);
					String title = announce.optString("title");

					// getLong throws if either time is missing, which skips just that entry
					// through the catch below.
					if (isAnnounceValid(announce.getLong("beginTime"), announce.getLong("endTime"))) {
						View announcementItem = null;
						String content = announce.optString("content");
						String imageUrl = announce.optString("image");
						if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http://")) {
							announcementItem = LayoutInflater.from(getContext()).inflate(R.layout.announcement_image_item, flipper, false);
							
							((NetworkImageView)announcementItem).setImage(imageUrl.trim());
							if(!TextUtils.isEmpty(content)){
								announcementItem.setTag(new Announce(title, content));
								announcementItem.setOnTouchListener(this);
								announcementItem.setOnClickListener(this);
							}
						} else if (!TextUtils.isEmpty(title)) {
							announcementItem = LayoutInflater.from(getContext()).inflate(R.layout.announcement_text_item, this, false);
							((TextView)announcementItem).setText(title);
							if(!TextUtils.isEmpty(content)){
								announcementItem.setTag(new Announce(title, content));
								announcementItem.setOnTouchListener(this);
								announcementItem.setOnClickListener(this);
							}
						}
						if (announcementItem != null) {
							flipper.addView(announcementItem);
							announceCount += 1;
						}
					}
				} catch (JSONException e) {
					Log.e(getClass().getName(), "", e);
				}
			}
			// Counts only items actually added, so the number of dots matches the flipper's
			// children.
			navigationDot.setTotalDot(announceCount);
			
			//公告只有一个的情况下,不需要添加点点点
			if(announceCount==1){
				navigationDot.setVisibility(View.GONE);
			}else{
				navigationDot.setVisibility(View.VISIBLE);
			}
			
			// Auto flip and swiping are enabled only for two or more items; with zero or one the
			// flipper stays still and shouldFlip makes flings return unhandled.
			if (announceCount > 1) {
				startFlipping();
				shouldFlip = true;
			} else {
				stopFlipping();
				shouldFlip = false;
			}
			
		}
	}

	private boolean isAnnounceValid(long beginTime, long endTime) {
		long currentMs = DateUtil.currentTimeMillis();
		// JSON times are in seconds and are scaled to milliseconds, with both bounds exclusive.
		// Example: beginTime 100 and endTime 200 make the item valid only while the clock from
		// DateUtil reads strictly between 100000 and 200000 ms.
		return beginTime*1000 < currentMs && endTime*1000 > currentMs;
	}
	
	class Announce {
		String title;
		String content;
		
		public Announce(String title, String content) {
			this.title = title;
			this.content = content;
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is set only on items with non-empty content, and only those items get this
		// listener.
		Announce announce = (Announce) v.getTag();
		String content = announce.content;
		if (!TextUtils.isEmpty(content)) {
			// Web content opens through the app's "announce" deep link, or its "web" link when the
			// URL ends in an image extension, with the URL percent-encoded into the url parameter.
			if(content.startsWith("http://")){
				Intent i =new Intent(Intent.ACTION_VIEW,Uri.parse("dptuan://announce?title=公告&url="+URLEncoder.encode(content)));
				if(content.endsWith(".png")||content.endsWith(".jpg")||content.endsWith(".jpeg")||content.endsWith(".gif")){
					i =new Intent(Intent.ACTION_VIEW,Uri.parse("dptuan://web?title=公告&url="+URLEncoder.encode(content)));
				}
				getContext().startActivity(i);
			}else if(content.startsWith("dptuan://")){
				// Any failure to start the deep link, such as no activity handling it, is ignored.
				try{
					Intent i =new Intent(Intent.ACTION_VIEW,Uri.parse(content));
					getContext().startActivity(i);
				}catch (Exception e){
					
				}
			}else {
				// Plain-text content is shown in a dialog whose close button only dismisses it.
				new AlertDialog.Builder(getContext())  
		   		.setTitle("公告栏")  
		   		.setMessage(content)
		   		.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
		            	  
					} 
				}).show();
			}
		}
		((StatisticsService)DPApplication.instance().getService("statistics")).event("home", "home_ad", announce.title, 0, null);
	}
	
	/**
	 * Set only by setAnnouncements; flings are ignored until it is true.
	 */
	private  boolean shouldFlip;
	
	protected static final int FLING_VELOCITY = 500;
	
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
            
            if(!shouldFlip){
        	    return false;
            }
            // Velocity is in pixels per second: a leftward fling faster than 500 shows the next
            // item, a rightward one the previous. Stopping and restarting flipping restarts the
            // five-second timer, so no auto flip follows right after the swipe.
            if(velocityX < -FLING_VELOCITY) {
            	flipper.setInAnimation(PUSH_LEFT_IN);
        		flipper.setOutAnimation(PUSH_LEFT_OUT);
        		stopFlipping();
            	moveToNext();
                startFlipping();
            	handled = true;
            } else if (velocityX > FLING_VELOCITY) {
            	flipper.setInAnimation(PUSH_RIGHT_IN);
        		flipper.setOutAnimation(PUSH_RIGHT_OUT);
        		stopFlipping();
            	moveToPrevious();
                startFlipping();
                // Restores the left-push pair right after the backward move so later auto flips
                // and forward flings slide leftwards.
                resetAnimation();
            	handled = true;
            }
			return handled ;
		}
	};
	private final GestureDetector gestureDetector = new GestureDetector(gestureListener);
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only when a fling was handled, so a plain tap still reaches the item's
		// click listener.
		return gestureDetector.onTouchEvent(event);
	}

	public void setOnAnnounceCloseListener(OnAnnounceCloseListener l){
		mOnAnnounceCloseListener = l;
	}
	
	public interface OnAnnounceCloseListener{
		public void onClose();
	}
	
}

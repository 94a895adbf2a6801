/*
 * Shows one shop as a list row. setShop fills the thumbnail, title, power stars and region from a
 * shop DPObject, then setDistanceText turns the device coordinates and the shop's stored ones into
 * a rounded distance label. The shop must be set before setDistanceText runs, because both
 * distance methods read its coordinates from dpShop.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.widget.NetworkImageView;

public class ShopListItem extends RelativeLayout {
	// 距离倍率
	private static double DISTANCE_FACTOR = 1.0;

	private TextView titleView;
	private ShopPower power;
	private TextView regionView;
	private TextView distanceView;
	private boolean showImageInNetwork;
	private DPObject dpShop;
	private View imageFrameView;

	private NetworkImageView thumb;

	public ShopListItem(Context context) {
		super(context);
		showImageInNetwork = Utils.shouldImageInMobileNewwork(context);
	}

	public ShopListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 如果不是在ADT中使用，那么则读取真正的设置项
		if (!isInEditMode()) {
			// In the layout editor the flag stays false, so the image frame is hidden.
			showImageInNetwork = Utils.shouldImageInMobileNewwork(context);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.imageFrameView = this.findViewById(R.id.icon_frame);
		this.thumb = (NetworkImageView) this.findViewById(android.R.id.icon);
		titleView = (TextView) findViewById(android.R.id.title);

		power = (ShopPower) findViewById(R.id.shop_power);
		regionView = (TextView) findViewById(R.id.region);
		distanceView = (TextView) findViewById(R.id.distance);
	}

	public void setShop(DPObject shop, double latitude, double longitude) {
		dpShop = shop;
		if (this.showImageInNetwork) {
			this.thumb.setImage(shop.getString("DefaultPic"));
			this.imageFrameView.setVisibility(View.VISIBLE);
		} else {
			this.imageFrameView.setVisibility(View.GONE);
		}
		// 商家名
		String branchName = shop.getString("BranchName");
		// The title shows only the branch name when present, else the plain name.

		if (!TextUtils.isEmpty(branchName)) {
			titleView.setText(branchName);
		} else {
			titleView.setText(shop.getString("Name"));
		}

		power.setPower(shop.getInt("ShopPower"));

		setDistanceText(latitude, longitude);

		if (!TextUtils.isEmpty(shop.getString("RegionName"))) {
			regionView.setText(shop.getString("RegionName"));
			regionView.setVisibility(View.VISIBLE);
		} else
			regionView.setVisibility(View.GONE);
	}

	/**
	 * 距离转换为显示字符串
	 * 
	 * @param metres 距离单位:米
	 * @return
	 */
	private String getDistanceText(long metres) {
		String distanceText = "";
		if (dpShop.getDouble("Latitude") != 0 || dpShop.getDouble("Longitude") != 0) {

			// Bands: up to 100 gives "<100m"; below 1000 shows whole metres; below 10000 shows
			// kilometres with one truncated decimal (9990 gives "9.9km"); below 100000 shows whole
			// kilometres (25300 gives "25km"); anything larger gives ">100km".
			if (metres <= 100) {
				distanceText = "<100m";
			} else if (metres < 1000) {
				distanceText = metres + "m";
			} else if (metres < 10000) {
				long l = metres / 100;
				distanceText = l / 10 + "." + l % 10 + "km";
			} else if (metres < 100000) {
				distanceText = metres / 1000 + "km";
			} else {
				distanceText = ">100km";
			}
		}
		return distanceText;
	}

	public void setDistanceText(double latitude, double longitude) {
		String distanceText = null;
		// A zero device latitude or longitude, or a shop whose latitude and longitude are both
		// zero, counts as no location and leaves the label hidden.
		if (DISTANCE_FACTOR > 0 && latitude != 0 && longitude != 0
				&& (dpShop.getDouble("Latitude") != 0 || dpShop.getDouble("Longitude") != 0)) {
			GPSCoordinate mygps = new GPSCoordinate(latitude, longitude);
			GPSCoordinate shopgps = new GPSCoordinate(dpShop.getDouble("Latitude"), dpShop.getDouble("Longitude"));
			double distance = mygps.distanceTo(shopgps) * DISTANCE_FACTOR;
			// 计算出现错误 不显示距离
			if (!Double.isNaN(distance) && !(distance <= 0)) {
				// Rounds to the nearest ten metres: 1234.6 m gives round(123.46)=123, so 1230 m,
				// which getDistanceText shows as "1.2km".
				int metres = (int) Math.round((distance / 10)) * 10;
				distanceText = getDistanceText(metres);
			}
		}

		if (TextUtils.isEmpty(distanceText)) {
			// INVISIBLE rather than GONE keeps the label's space in the row.
			distanceView.setVisibility(View.INVISIBLE);
		} else {
			distanceView.setVisibility(View.VISIBLE);
			distanceView.setText(distanceText);
		}
	}
}

/*
 * Binds one shop photo DPObject to a row: image URL, star rating, uploader nickname, title, upload
 * time and price. Each is set only if the layout contains that view, so layouts missing some of
 * them still work.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.DateUtil;
import com.dianping.widget.NetworkImageView;

import java.util.Date;

public class ShopPhotoItem extends LinearLayout {

	ShopPower power;
	NetworkImageView thumb;
	TextView price;
	TextView photoTitle;
	TextView user;
	TextView time;
	DPObject dpShop;
	DPObject dpShopPhoto;

	public ShopPhotoItem(Context context) {
		super(context);
	}

	public ShopPhotoItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		thumb = (NetworkImageView) findViewById(R.id.photo);
		photoTitle = (TextView) findViewById(R.id.title);
		user = (TextView) findViewById(R.id.user);
		time = (TextView) findViewById(R.id.time);
		power = (ShopPower) findViewById(R.id.star);
		price = (TextView) findViewById(R.id.price);
	}

	public void setPhoto(DPObject shopPhoto) {
		dpShopPhoto = shopPhoto;
		// 设置图片

		if (this.thumb != null) {
			this.thumb.setImage(shopPhoto.getString("Url"));
		}

		if (this.power != null) {
			this.power.setPower(shopPhoto.getInt("Star"));
			// A Star of zero or less removes the stars entirely.
			this.power.setVisibility(shopPhoto.getInt("Star") > 0 ? View.VISIBLE : View.GONE);
		}

		DPObject dpUserProfile = shopPhoto.getObject("User");

		if (this.user != null) {
			// A photo without a User object shows an empty name.
			this.user.setText(dpUserProfile == null ? "" : dpUserProfile.getString("NickName"));
		}

		if (this.photoTitle != null) {
			this.photoTitle.setText(shopPhoto.getString("Name"));
		}
		if (time != null) {
			// The Time field is turned into a Date as milliseconds and formatted by
			// DateUtil.format2t after a fixed prefix.
			Date date = new Date(shopPhoto.getTime("Time"));
			time.setText("上传于" + DateUtil.format2t(date));
		}
		if (price != null) {
			if (shopPhoto.getInt("Price") > 0) {
				price.setVisibility(View.VISIBLE);
				price.setText("价格：￥" + shopPhoto.getInt("Price"));
			} else {
				// A zero or negative price hides the label but keeps its space, unlike the stars,
				// which are removed.
				price.setVisibility(View.INVISIBLE);
			}
		}
	}
}

package com.dianping.t.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.activity.ShopInfoActivity;
import com.dianping.t.ui.fragment.ShopPhotoGalleryFragment;
import com.dianping.t.util.Utils;
import com.dianping.util.actionbarcompat.ActionBarActivity;
import com.dianping.widget.FlipPager;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;

public class ShopInfoHeaderItem extends LinearLayout {

	private Context mContext;

	private NetworkImageView thumb;
	private TextView titleView;

	private ShopPower shopPower;
	private TextView avgView;

	private TextView addressView;
	private TextView consumeInfoView;
	private TextView phoneView;

	private TextView shopDescription;

	private DPObject dpShop;

	private View phoneViewLayout;
	private LinearLayout shopDealLayout;
	private TextView shopDescTitle;

	public ShopInfoHeaderItem(Context context) {
		super(context, null);
	}

	public ShopInfoHeaderItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// setShop dereferences these fields, so it may only run after inflation has finished.
		thumb = (NetworkImageView) findViewById(android.R.id.icon);
		titleView = (TextView) findViewById(android.R.id.title);

		shopPower = (ShopPower) findViewById(R.id.shop_power);
		avgView = (TextView) findViewById(R.id.avg);

		addressView = (TextView) findViewById(R.id.shop_address);
		consumeInfoView = (TextView) findViewById(R.id.shop_consume_info);
		phoneView = (TextView) findViewById(R.id.shop_phone);
		phoneViewLayout = findViewById(R.id.shop_phone_layout);

		shopDealLayout = (LinearLayout) findViewById(R.id.shop_deal_layout);
		shopDescription = (TextView) findViewById(R.id.shop_description);
		shopDescTitle = (TextView) findViewById(R.id.shop_desc_title);
	}

	public Bitmap getThumbBitmap() {
		try {
			// Returns null when the drawable is absent or is not a BitmapDrawable, since the call
			// or the cast then throws and the exception is swallowed.
			if (thumb != null)
				return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		} catch (Exception e) {
		}
		return null;
	}

	public void setShop(final DPObject shop) {
		this.dpShop = shop;
		// 商家图
		thumb.setImage(shop.getString("DefaultPic"));
		thumb.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (shop.getInt("ShopType") != 10) {
					Bundle args = new Bundle();
					args.putInt("shopId", shop.getInt("ID"));
					args.putInt("filter", 0);
					ShopPhotoGalleryFragment f = new ShopPhotoGalleryFragment();
					f.setBackgroundResourceId(R.drawable.common_main_bg);
					f.setArguments(args);
					FragmentTransaction transaction = ((ActionBarActivity) getContext())
							.getSupportFragmentManager().beginTransaction();
					transaction.add(android.R.id.content, f);
					transaction.addToBackStack(null);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.commit();
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopphoto"));
					i.putExtra("shop", shop);
					v.getContext().startActivity(i);
				}
				if (v.getContext() instanceof DPActivity)
					((DPActivity) v.getContext()).recordPageView("dptuan://shopinfo?mode=thumbs&id="
							+ shop.getInt("ID"));
			}
		});

		// 商家名
		String branchName = shop.getString("BranchName");
		// Example: Name "Xin" and BranchName "East" give "Xin(East)"; a null or empty branch
		// leaves just the name.
		String name = shop.getString("Name")
				+ ((branchName != null && branchName.length() != 0) ? "(" + branchName + ")" : "");
		titleView.setText(name);

		// 人均
		avgView.setText("人均:" + shop.getInt("AvgPrice"));

		// 评分
		ArrayList<String> keyArray = scoreTextArray(shop.getString("ScoreText"));
		// A null ScoreText leaves the old text in place; an empty one yields no labels and sets
		// empty text.
		if (keyArray != null) {
			StringBuffer bf = new StringBuffer();
			// Only the first three labels are used, and label i is paired with ScoreEx(i+1), or
			// "-" when that field is empty. Labels [A,B,C] with ScoreEx1 "8", ScoreEx2 empty and
			// ScoreEx3 "6" give "A:8 B:- C:6 ".
			for (int i = 0; i < 3 && i < keyArray.size(); i++) {
				bf.append(keyArray.get(i) + ":");
				String value = null;
				switch (i) {
				case 0:
					value = shop.getString("ScoreEx1");
					if (TextUtils.isEmpty(value))
						value = "-";
					break;
				case 1:
					value = shop.getString("ScoreEx2");
					if (TextUtils.isEmpty(value))
						value = "-";
					break;
				case 2:
					value = shop.getString("ScoreEx3");
					if (TextUtils.isEmpty(value))
						value = "-";
					break;

				}
				bf.append(value);
				bf.append(" ");
			}
			consumeInfoView.setText(bf.toString());
		}

		// 地址
		addressView.setText(shop.getString("Address"));
		if (!TextUtils.isEmpty(shop.getString("CrossRoad")))
			addressView.append("(" + shop.getString("CrossRoad") + ")");
		if (TextUtils.isEmpty(addressView.getText().toString()))
			findViewById(R.id.shop_address_layout).setVisibility(View.GONE);

		if (TextUtils.isEmpty(shop.getString("PhoneNo")))
			findViewById(R.id.shop_phone_layout).setVisibility(View.GONE);
		else
			phoneView.setText(shop.getString("PhoneNo"));

		// This row shares the id of the row hidden above, and the listener is attached whether or
		// not it is visible.
		phoneViewLayout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopInfoActivity.phone(getContext(),DPApplication.instance().city(), shop);
				DPApplication.instance().statisticsEvent("shopinfo", "shopinfo_tel", "" + shop.getInt("ID"), 0);
			}
		});

		// ShopPower
		shopPower.setPower(shop.getInt("ShopPower"));

		// 团购
		DPObject dealList = shop.getObject("Deals");
		// A missing Deals object or an empty List hides the whole deal section; otherwise one row
		// per deal is appended.
		if (dealList != null) {
			DPObject[] deals = dealList.getArray("List");
			if (deals != null && deals.length > 0) {

				for (int i = 0; i < deals.length; i++) {
					View dealView = LayoutInflater.from(mContext).inflate(R.layout.shop_info_fliper_item,
							shopDealLayout, false);
					// The deal rides on the tag, so the click handler reads it from the clicked
					// view rather than from the loop variable.
					dealView.setTag(deals[i]);
					dealView.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
							i.putExtra("deal", (DPObject) v.getTag());
							v.getContext().startActivity(i);
							DPApplication.instance().statisticsEvent("shopinfo", "shopinfo_deal", "", 0);
						}
					});

					String title = deals[i].getString("ContentTitle");
					if (TextUtils.isEmpty(title))
						title = deals[i].getString("ShortTitle");

					((TextView) dealView.findViewById(R.id.title)).setText(title);
					((TextView) dealView.findViewById(R.id.textView1)).setText("￥"
							+ Utils.formatPrice(deals[i].getDouble("Price")));

					dealView.setBackgroundResource(R.drawable.table_view_item_with_line);
					shopDealLayout.addView(dealView);
				}

			} else {
				shopDealLayout.setVisibility(View.GONE);
			}
		} else {
			shopDealLayout.setVisibility(View.GONE);
		}

		// The description block shows a fixed heading and the WriteUp text, or is hidden when
		// WriteUp is empty.
		String writeUp = shop.getString("WriteUp");
		if (TextUtils.isEmpty(writeUp)) {
			findViewById(R.id.shop_desc_layout).setVisibility(View.GONE);
		} else {
			shopDescTitle.setText("商户信息");
			shopDescription.setText(writeUp);
		}
	}

	// 商家评分解析函数
	public ArrayList<String> scoreTextArray(String scoreText) {
		if (scoreText != null) {
			ArrayList<String> temp = new ArrayList<String>();
			// Each pass takes the text from just after the first space up to the first colon of
			// the remaining string, then drops everything through that colon; the first pass
			// starts at index 0. "A:8 B:7 C:6" yields "A", leaving "8 B:7 C:6", then "B", then
			// "C", leaving "6". That has no colon, so [A,B,C] is returned.
			int pos = 0, begin = 0;
			String sub = scoreText;
			while (pos != -1) {
				if (pos != 0)
					begin = sub.indexOf(" ") + 1;
				pos = sub.indexOf(":");
				if (pos == -1)
					return temp;
				String title = sub.substring(begin, pos);
				temp.add(title);
				sub = sub.substring(pos + 1);
			}
			return temp;
		} else {
			return null;
		}
	}

	/**
	 * Pages are deal rows titled from each deal's Title field that open the deal on click, like
	 * the rows setShop builds.
	 */
	class CouponAdapter extends FlipPager.FlipperPagerAdapter implements View.OnClickListener {
		private DPObject mDeals[];

		public CouponAdapter(DPObject[] deals) {
			mDeals = deals;
		}

		public int getCount() {
			return mDeals.length;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			DPObject deal = mDeals[position];

			View dealView = LayoutInflater.from(mContext).inflate(R.layout.shop_info_fliper_item,
					container, false);
			dealView.setOnClickListener(this);
			dealView.setTag(deal);
			((TextView) dealView.findViewById(R.id.title)).setText(deal.getString("Title"));

			container.addView(dealView);
			// The view itself is returned as the page key, so isViewFromObject matches by
			// identity.
			return dealView;
		}

		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
			i.putExtra("deal", (DPObject) v.getTag());
			v.getContext().startActivity(i);
			DPApplication.instance().statisticsEvent("shopinfo", "shopinfo_deal", "", 0);
		}
	}

}

/*
 * Shows a cinema's name, rating, address, review count and phone entry from a DPObject, and turns
 * taps into a map launch or a dial. setCinemaInfo stores the shop and its phone numbers, which
 * onClick later reads; the listeners are attached in onFinishInflate. A phone tap dials at once
 * for one number or offers a chooser for several. Dialing adds the city area code unless the
 * number is short, an 11-digit number starting with 1, or a 400/800 number.
 */
package com.dianping.movie.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.content.CityUtils;
import com.dianping.model.City;
import com.dianping.t.R;
import com.dianping.t.util.MapUtils;
import com.dianping.t.widget.ShopPower;

public class CinemaInfoView extends LinearLayout implements View.OnClickListener {

	private TextView tvCinemaName;
	private ShopPower cinemaShopPower;
	private TextView cinemaAddress;
	private TextView tvVoteTotal;
	private View shopPhoneView;
	private String[] phoneNos;

	private DPObject dpShop;
	/**
	 * Cast to DPActivity when handling clicks, so the view must live inside a DPActivity.
	 */
	private Context context;

	public CinemaInfoView(Context context) {
		this(context, null);
	}

	public CinemaInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tvCinemaName = (TextView) findViewById(R.id.cinema_name);
		cinemaShopPower = (ShopPower) findViewById(R.id.cinema_shop_power);
		tvVoteTotal = (TextView) findViewById(R.id.vote_total);

		cinemaAddress = (TextView) findViewById(R.id.cinema_address);
		cinemaAddress.setOnClickListener(this);

		shopPhoneView = findViewById(R.id.shop_phone);
		shopPhoneView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cinema_address) {
			// 点击地址
			if (dpShop != null) {
				// Runs only after setCinemaInfo has stored a shop.
				MapUtils.launchMap((DPActivity) context, dpShop);
				((DPActivity) getContext()).statisticsEvent("movie", "movie_cinema_shopmap", String.valueOf(dpShop.getInt("ID")), 0);
			}
		} else if (v.getId() == R.id.shop_phone) {
			// 点击电话
			if (phoneNos != null && phoneNos.length != 0) {
				if (phoneNos.length == 1) {
					phone(dpShop, phoneNos[0]);
				} else {
					new AlertDialog.Builder(context).setTitle("联系商户")
							.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item_1, android.R.id.text1, phoneNos) {
								@Override
								public String getItem(int position) {
									// Only the shown label gets the prefix; the dialog's which
									// index still picks the raw number from phoneNos.
									return "拨打电话：" + phoneNos[position];
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									phone(dpShop, phoneNos[which]);
								}
							}).show();
				}
				((DPActivity) getContext()).statisticsEvent("movie", "movie_cinema_telephone", String.valueOf(dpShop.getInt("ID")), 0);
			}
		}
	}

	public void setCinemaInfo(DPObject dpShop) {
		this.dpShop = dpShop;

		if (TextUtils.isEmpty(dpShop.getString("BranchName"))) {
			tvCinemaName.setText(dpShop.getString("Name"));
		} else {
			// Branch appended in parentheses, as in Name(Branch).
			tvCinemaName.setText(dpShop.getString("Name") + "(" + dpShop.getString("BranchName") + ")");
		}

		this.phoneNos = this.dpShop.getStringArray("PhoneNos");
		if (phoneNos == null || phoneNos.length == 0) {
			shopPhoneView.setVisibility(View.GONE);
		} else {
			shopPhoneView.setVisibility(View.VISIBLE);
		}

		cinemaShopPower.setPower(dpShop.getInt("ShopPower"));
		cinemaAddress.setText(dpShop.getString("Address"));

		int voteTotal = dpShop.getInt("VoteTotal");
		// The review count shows only when positive; zero or less hides it.
		if (voteTotal > 0) {
			tvVoteTotal.setText(voteTotal + "封点评");
			tvVoteTotal.setVisibility(View.VISIBLE);
		} else {
			tvVoteTotal.setVisibility(View.GONE);
		}
	}

	private boolean phone(DPObject shop, String phoneNo) {
		boolean bSuccess = false;
		// An empty or null number returns false before any dialing.
		if (phoneNo == null || phoneNo.length() == 0) {
			return false;
		}

		City shopCity = DPApplication.instance().city();

		// Starts from the app's current city and switches to the shop's own city when the ids
		// differ, so the area code matches the shop.
		if (shop.getInt("CityID") != DPApplication.instance().cityId()) {
			shopCity = CityUtils.getCityById(shop.getInt("CityID"));
		}

		Intent i = new Intent(Intent.ACTION_DIAL);
		// A parse failure or a missing dialer is caught, a toast shown, and false returned.
		try {
			i.setData(Uri.parse("tel:" + getFullPhoneNum(shopCity, phoneNo)));
			context.startActivity(i);
			bSuccess = true;
		} catch (Exception e) {
			Toast.makeText(getContext(), "无法启动拨号程序", Toast.LENGTH_SHORT).show();
		}
		return bSuccess;
	}

	public String getFullPhoneNum(City city, String phoneNo) {
		boolean addAreaCode = true;
		String realPhoneNo = phoneNo;
		// Examples: 12345678 (8 digits, not starting with 1) gets the area code; 13800000000 does
		// not; 4001234567-890 dials 4001234567 with no area code and shows a toast for extension
		// 890.
		if (realPhoneNo.length() <= 6) {
			addAreaCode = false;
		} else if (realPhoneNo.length() == 11 && realPhoneNo.startsWith("1")) {
			addAreaCode = false;
		} else if (realPhoneNo.startsWith("400") || realPhoneNo.startsWith("800")) {
			addAreaCode = false;
			String extPhoneNo = "";
			if (phoneNo.contains("-")) {
				int SeparatIndex = phoneNo.indexOf("-");
				realPhoneNo = phoneNo.substring(0, SeparatIndex);
				extPhoneNo = phoneNo.substring(SeparatIndex + 1);
			}
			showExtNoToast(extPhoneNo);
		}

		// The prefix applies only when wanted and the city has a non-empty area code; otherwise
		// the number is used as it is.
		return (addAreaCode && (city != null) && !TextUtils.isEmpty(city.areaCode()) ? city.areaCode() : "") + realPhoneNo;
	}

	private void showExtNoToast(String extPhoneNo) {
		if (!TextUtils.isEmpty(extPhoneNo)) {
			Toast toast = Toast.makeText(getContext(), "拨打电话的时候请手动加拨分机号" + extPhoneNo + "哦", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			if (toast.getView() instanceof LinearLayout) {
				LinearLayout toastView = (LinearLayout) toast.getView();
				// Enlarges the text only when the toast's default view is a LinearLayout whose
				// first child is a TextView; otherwise the default size stays.
				if (toastView.getChildAt(0) instanceof TextView) {
					((TextView) toastView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
				}
			}
			toast.show();
		}
	}
}

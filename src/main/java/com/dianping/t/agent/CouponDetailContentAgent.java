/*
 * Builds the main body cell of a coupon detail screen from the coupon data held by the base agent.
 * On every agent change it re-reads the related deal, clears its cells, builds the root layout
 * once, refills it and adds it back as a cell. A deal with sub type 1 gets a reservation table
 * driven by ReserveAdapter. Any other deal gets the coupon-code layout: one code, or a code plus
 * password, with the expiry or use date and actions that depend on the coupon's status. Clicks
 * lead to sending the coupon to the phone or to the order detail page.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.widget.TableView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CouponDetailContentAgent extends CouponDetailBaseAgent implements View.OnClickListener {
    /**
     * Cell keys passed to addCell and addDividerLine; the divider cell is only added on the
     * reservation path.
     */
    private static final String CELL_DIVIDER = "01Basic.20Divider";
    private static final String CELL_CONTENT = "01Basic.21Content";
    /**
     * The long format is used for the coupon's expiry or use line, and sdf_normal for reservation
     * dates in the table rows.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
    private static final SimpleDateFormat sdf_normal = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Re-read from the coupon on every agent change, so it may become null when the coupon has no
     * RelativeDeal.
     */
    private DPObject dpRelativeDeal;
    private LinearLayout rootView;
    private TableView containerView;

    public CouponDetailContentAgent(Object object) {
	super(object);
    }

    @Override
    public void onAgentChanged(Bundle savedInstanceState) {
	super.onAgentChanged(savedInstanceState);
	if (getContext() != null && dpCoupon != null) {
	    dpRelativeDeal = dpCoupon.getObject("RelativeDeal");
	    // Cells are removed first so that a repeated change does not leave the previous content or
	    // divider cell behind.
	    removeAllCells();
	    // The root layout and its table container are built only once and reused; updateView fills
	    // the container on every change.
	    if (rootView == null) {
		setupView();
	    }
	    updateView();
	    addCell(CELL_CONTENT, rootView);
	}
    }

    private void setupView() {
	rootView = new LinearLayout(getContext());
	rootView.setBackgroundColor(res.getColor(R.color.white));
	containerView = createCellContainer();
	rootView.addView(containerView);
    }

    private void updateView() {
	// Sub type 1 selects the reservation view: the table shows rows built by ReserveAdapter over
	// the deal's Reservation object, and a dotted divider cell follows it.
	if (dpRelativeDeal != null && dpRelativeDeal.getInt("DealSubType") == 1) {
	    containerView.setDivider(res.getDrawable(R.drawable.tuan_horizontal_dot_line));
	    containerView.setDividerOfGroupEnd(res.getDrawable(R.drawable.origin_horizontal_line));
	    containerView.setAdapter(new ReserveAdapter(dpRelativeDeal.getObject("Reservation")));
	    addDividerLine(CELL_DIVIDER, R.drawable.tuan_horizontal_dot_line);

	} else {
	    containerView.setDividerOfGroupEnd(res.getDrawable(R.drawable.origin_horizontal_line));

	    containerView.removeAllViews();
	    View contentView = res.inflate(getContext(), "coupon_detail_content", containerView, true);
	    boolean isExpired = dpCoupon.getBoolean("IsExpired");
	    boolean isUsed = dpCoupon.getBoolean("IsUsed");
	    TextView leftTimeView = (TextView) contentView.findViewById(R.id.left_time);
	    String[] couponCodes = parseCouponCode(dpCoupon.getObject("Code"));
	    // Expired or used coupons show their codes in light gray, and active ones in orange.
	    int color = (isExpired || isUsed) ? R.color.deal_light_gray : R.color.light_orange;
	    // One entry means a single code in coupon_code. Two entries only come from a Type 3 code
	    // with text after the star, and they fill the separate code and password fields while the
	    // single-code layer is hidden.
	    if (couponCodes.length == 1) {
		SpannableString sstr = new SpannableString(formateCode(couponCodes[0]));
		sstr.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, sstr.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) contentView.findViewById(R.id.coupon_code)).append(sstr);
		contentView.findViewById(R.id.ctrip_coupon).setVisibility(View.GONE);
		contentView.findViewById(R.id.coupon_layer).setVisibility(View.VISIBLE);
	    } else {
		// 携程券部分
		contentView.findViewById(R.id.ctrip_coupon).setVisibility(View.VISIBLE);
		contentView.findViewById(R.id.coupon_layer).setVisibility(View.GONE);
		SpannableString sstr = new SpannableString(formateCode(couponCodes[0]));
		sstr.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, sstr.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) contentView.findViewById(R.id.ctrip_coupon_code)).append(sstr);

		sstr = new SpannableString(formateCode(couponCodes[1]));
		sstr.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, sstr.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) contentView.findViewById(R.id.ctrip_coupon_pwd)).append(sstr);
	    }

	    // The coupon's Date is shown as the expiry date for active and expired coupons and as the
	    // use date for used ones. Expiry is checked first, so a coupon flagged both expired and
	    // used shows as expired.
	    Date date = new Date(dpCoupon.getTime("Date"));
	    if (isExpired) {
		contentView.findViewById(R.id.action_layer).setVisibility(View.GONE);
		leftTimeView.setText(sdf.format(date) + "过期");
		contentView.findViewById(R.id.coupon_indicator).setVisibility(View.VISIBLE);
		((ImageView) contentView.findViewById(R.id.coupon_indicator))
			.setBackgroundResource(R.drawable.coupon_indicator_expired);
	    } else if (isUsed) {
		contentView.findViewById(R.id.action_layer).setVisibility(View.GONE);
		leftTimeView.setText(sdf.format(date) + "使用");
		contentView.findViewById(R.id.coupon_indicator).setVisibility(View.VISIBLE);
		((ImageView) contentView.findViewById(R.id.coupon_indicator))
			.setBackgroundResource(R.drawable.coupon_indicator_used);
	    } else {
		// Only active coupons get click handlers; expired and used coupons hide the whole action
		// row and show a status badge instead.
		contentView.findViewById(R.id.send_to_my_phone).setOnClickListener(this);
		// Without refund permission the refund tip is hidden and go_to_order_detail gets no
		// listener.
		boolean canRefund = dpRelativeDeal != null && dpRelativeDeal.getBoolean("CanRefund");
		if (canRefund) {
		    contentView.findViewById(R.id.go_to_order_detail).setOnClickListener(this);
		} else {
		    contentView.findViewById(R.id.refund_tip).setVisibility(View.GONE);
		}
		leftTimeView.setText(sdf.format(date) + "过期");
		contentView.findViewById(R.id.coupon_indicator).setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Always returns one or two entries. A null object or a null Name gives {""}; types other than
     * 3 give the whole Name.
     */
    private String[] parseCouponCode(DPObject codeObject) {
	String[] result = null;
	if (codeObject == null || codeObject.getString("Name") == null) {
	    result = new String[1];
	    result[0] = "";
	} else {
	    int type = codeObject.getInt("Type");
	    String code = codeObject.getString("Name");
	    switch (type) {
	    default:
		result = new String[1];
		result[0] = code;
		break;

	    case 3:
		// For Type 3 the star splits code from password: "1234*5678" gives {"1234", "5678"},
		// "1234*" gives only {"1234"}, and a Name with no star is kept whole.
		int index = code.indexOf("*");
		if (index > -1) {
		    String codeText = code.substring(0, index);
		    // pwdText still starts with the star, which is why the length must exceed 1 and the
		    // star is dropped with substring(1).
		    String pwdText = code.substring(index, code.length());
		    if (pwdText.length() > 1) {
			result = new String[2];
			result[0] = codeText;
			result[1] = pwdText.substring(1);
		    } else {
			result = new String[1];
			result[0] = codeText;
		    }
		} else {
		    result = new String[1];
		    result[0] = code;
		}
		break;
	    }
	}
	return result;
    }

    /**
     * Puts a space before each group of four characters, so "12345678" becomes " 1234 5678" with a
     * leading space; null or empty input returns "".
     */
    private String formateCode(String code) {
	String result = "";
	if (!TextUtils.isEmpty(code)) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < code.length(); i++) {
		if (i % 4 == 0) {
		    sb.append(" ");
		}
		sb.append(code.charAt(i));
	    }
	    result = sb.toString();
	}
	return result;
    }

    /**
     * Rows of the reservation table. The last row is always the refund reminder, and the rows
     * before it depend on the reservation Status.
     */
    class ReserveAdapter extends BasicAdapter {
	private DPObject dpReservation;

	public ReserveAdapter(DPObject reservation) {
	    dpReservation = reservation;
	}

	@Override
	public int getCount() {
	    int count;
	    int status = dpReservation.getInt("Status");
	    if (status == 3) {
		count = dpReservation.getBoolean("CanSendSms") ? 3 : 2;
	    } else {
		count = 2;
	    }
	    return count;
	}

	@Override
	public Object getItem(int position) {
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    // The last position is checked first, so for Status 3 without SMS permission position 1
	    // becomes the reminder, and the SMS button is never built.
	    if (position == getCount() - 1) {
		view = res.inflate(getContext(), "coupon_refund_reminder", parent, false);
		view.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			go2OrderDetail();
		    }
		});
	    } else {
		// Status 1 offers online reservation for the coupon's order, status 2 shows the requested
		// date as waiting for confirmation, status 3 shows the completed travel date and the SMS
		// button, and any other status shows the date alone.
		switch (dpReservation.getInt("Status")) {
		case 1:
		    view = res.inflate(getContext(), "table_view_button", parent, false);
		    ImageView icon1 = (ImageView) view.findViewById(R.id.icon);
		    icon1.setVisibility(View.VISIBLE);
		    icon1.setImageResource(R.drawable.ic_reserve);
		    ((TextView) view.findViewById(R.id.title)).setText("在线预约");
		    view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    startActivity("dptuan://tuanticketreservation?orderid=" + dpCoupon.getInt("OrderId"));
			}
		    });
		    break;
		case 2:
		    view = res.inflate(getContext(), "reserve_status_layout", parent, false);
		    ((TextView) view.findViewById(R.id.title)).setText("预约日期:");
		    Date reserveDate = new Date(dpReservation.getTime("Date"));
		    ((TextView) view.findViewById(R.id.time)).setText(sdf_normal.format(reserveDate) + " ");
		    ((TextView) view.findViewById(R.id.status)).setText("等待确认");
		    break;
		case 3:
		    if (position == 0) {
			view = res.inflate(getContext(), "reserve_status_layout", parent, false);
			((TextView) view.findViewById(R.id.title)).setText("出游日期:");
			Date goDate = new Date(dpReservation.getTime("Date"));
			((TextView) view.findViewById(R.id.time)).setText(sdf_normal.format(goDate));
			((TextView) view.findViewById(R.id.status)).setText("预约完成");
		    } else {
			view = res.inflate(getContext(), "table_view_button", parent, false);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.ic_send_text_msg);
			((TextView) view.findViewById(R.id.title)).setText("发送入园凭证短信");
			view.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("dptuan://sendtripticketmsg?orderid=" + dpCoupon.getInt("OrderId")));
				// The related deal travels as an extra, and the order id goes in the URI.
				i.putExtra("deal", dpRelativeDeal);
				startActivity(i);
			    }
			});
		    }
		    break;
		default:
		    view = res.inflate(getContext(), "reserve_status_layout", parent, false);
		    ((TextView) view.findViewById(R.id.title)).setText("预约日期:");
		    Date goDate = new Date(dpReservation.getTime("Date"));
		    ((TextView) view.findViewById(R.id.time)).setText(sdf_normal.format(goDate));
		    break;
		}
	    }
	    return view;
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.send_to_my_phone:
	    // The full-width colon is turned into a plain one, and the title is then cut before the
	    // first colon unless it sits at index 0, so "Shop：Deal" becomes "Shop".
	    String shopTitle = dpCoupon.getString("Title").replaceAll("：", ":");
	    if (shopTitle.indexOf(":") > 0) {
		shopTitle = shopTitle.substring(0, shopTitle.indexOf(":"));
	    }
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://sendcoupon"));
	    intent.putExtra("shoptitle", shopTitle);
	    // Passes the deal's ShopIDs and the whole coupon object along with the shortened title.
	    intent.putExtra("ids", dpRelativeDeal.getString("ShopIDs"));
	    intent.putExtra("coupon", dpCoupon);
	    startActivity(intent);
	    break;

	case R.id.go_to_order_detail:
	    go2OrderDetail();
	    break;
	}
    }

    /**
     * Shared by the order-detail button and the reservation reminder row. It opens order detail
     * for the coupon's order with order type 1, then records the refund statistics event.
     */
    private void go2OrderDetail() {
	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail"));
	i.putExtra("orderid", dpCoupon.getInt("OrderId"));
	i.putExtra("ordertype", 1);
	startActivity(i);
	statisticsEvent("tuan", "tuan_coupondetail_refund", "", 0);
    }

}

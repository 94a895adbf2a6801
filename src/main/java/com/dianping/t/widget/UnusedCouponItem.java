/*
 * Binds one coupon record to a row of text views. setCoupon writes the title, expiry and either a
 * reservation's status or the coupon code into views that onFinishInflate looked up. Those views
 * are only found when the layout is inflated from XML, so setCoupon must run after inflation. For
 * codes, parseCouponCode splits code and optional password, and formateCode groups each into
 * blocks of four.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UnusedCouponItem extends LinearLayout {
	/**
	 * Shared by every item; formats the expiry and reservation dates as year, month and day in
	 * Chinese.
	 */
	private static final DateFormat FMT = new SimpleDateFormat("yyyy年MM月dd日",
			Locale.getDefault());

	private TextView titleView;
	private TextView leftTimeView;
	private TextView validateTimeView;
	private TextView codeView;
	private TextView pwdView;
	private TextView tipView;

	private DPObject dpCoupon;

	public UnusedCouponItem(Context context) {
		super(context);
	}

	public UnusedCouponItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleView = (TextView) findViewById(android.R.id.title);
		tipView = (TextView) findViewById(R.id.tip1);
		leftTimeView = (TextView) findViewById(R.id.left_time);
		codeView = (TextView) findViewById(R.id.code);
		pwdView = (TextView) findViewById(R.id.password);
		validateTimeView = (TextView) findViewById(R.id.validate_time);
	}

	public void setCoupon(DPObject coupon) {
		this.dpCoupon = coupon;
		// A null deal, or a deal without a reservation, leads to the coupon-code branch below.
		DPObject deal = dpCoupon.getObject("RelativeDeal");
		DPObject reservation = null;
		if (deal != null) {
			reservation = deal.getObject("Reservation");
		}

		// 标题
		String text = dpCoupon.getString("Title");
		titleView.setText(text);

		// 刷新还有几天过期
		long miSeconds = 1000L * 3600 * 24;
		long time = dpCoupon.getTime("Date") - DateUtil.currentTimeMillis();
		long days = time / miSeconds;
		// Rounds the remaining time up to whole days: with 1.5 days left, the division gives 1 and
		// the remainder adds 1, so 2.
		days += (time % miSeconds) == 0 ? 0 : 1;
		// The countdown badge shows only when fewer than eight days remain; otherwise it is
		// removed from layout.
		if (days < 8) {
			// 7天之内会过期
			leftTimeView.setText("剩余" + days + "天");
			leftTimeView.setVisibility(View.VISIBLE);
		} else {
			leftTimeView.setVisibility(View.GONE);
		}

		// 过期时间设置
		validateTimeView.setText(FMT.format(new Date(dpCoupon.getTime("Date"))));

		if (reservation != null) {
			final int STATUS_INCLINIC = 3;
			// 订单
			int status = reservation.getInt("Status");
			// Status 3 shows the reservation date under a date label; any other status shows the
			// record's StatusMemo text with no label.
			if (status == STATUS_INCLINIC) {
				tipView.setVisibility(View.VISIBLE);
				tipView.setText("出游日期");
				codeView.setText(FMT.format(new Date(reservation.getTime("Date"))));
			} else {
				tipView.setVisibility(View.GONE);
				codeView.setText(reservation.getString("StatusMemo"));
			}
		} else {
			// 优惠券
			tipView.setVisibility(View.VISIBLE);
			tipView.setText("团购券");
			String[] codes = parseCouponCode(dpCoupon.getObject("Code"));
			// 验证码部分
			String formattedCode = formateCode(codes[0]);
			// Long codes switch to the smaller hint text size; the length counts the spaces that
			// formateCode inserts.
			if (formattedCode.length() > 20) {
				codeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.text_size_hint));
			} else {
				codeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.text_size_list));
			}
			codeView.setText(formattedCode);

			// A second element exists only when parseCouponCode found text after the star, so
			// otherwise the password row is hidden.
			if (codes.length > 1) {
				SpannableStringBuilder pwdBuilder = new SpannableStringBuilder("密码: ");
				SpannableString password = new SpannableString(formateCode(codes[1]));
				password.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_color_orange)),
						0, password.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// 密码部分
				pwdBuilder.append(password);
				pwdView.setText(pwdBuilder);
				pwdView.setVisibility(View.VISIBLE);
			} else {
				pwdView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always returns at least one element, and returns [""] when the pair or its Name is missing.
	 * Type 3 names split at the first star: "1234*5678" gives ["1234", "5678"], while "1234*"
	 * keeps only ["1234"]. Other types return the whole name.
	 */
	protected String[] parseCouponCode(DPObject codePair) {
		String[] codes = new String[] { "" };
		if (codePair != null && codePair.getString("Name") != null) {
			// 如果没有密码
			int type = codePair.getInt("Type");
			String name = codePair.getString("Name");
			if (type != 3) {
				codes = new String[] { name };
			} else {
				// 有密码
				int index = name.indexOf("*");
				if (index > -1) {
					String code = name.substring(0, index);
					String pwd = name.substring(index, name.length());
					if (pwd.length() > 1) {
						codes = new String[] { code, pwd.substring(1) };
					} else {
						codes = new String[] { code };
					}
				} else {
					codes = new String[] { name };
				}
			}
		}
		return codes;
	}

	/**
	 * Puts a space before every group of four characters, so "12345678" becomes " 1234 5678", and
	 * an empty string stays empty.
	 */
	protected String formateCode(String code) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			if (i % 4 == 0) {
				result.append(" ");
			}
			result.append(code.charAt(i));
		}
		return result.toString();
	}
}

/*
 * Shows a batch ticket's title, code, generation time and coupon count inside a LinearLayout
 * inflated from XML, styling parts of the text with spans. onFinishInflate must run first: it
 * looks up the child views and fills in the description text. setBatchTicket then writes the
 * ticket's fields into those views, and setMode chooses which description view is visible.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BatchTicketInfo extends LinearLayout {

	public static final int MODE_1 = 1;
	/**
	 * MODE_2 equals 2. setMode compares with equality, so the two modes are not combined as bit
	 * flags.
	 */
	public static final int MODE_2 = MODE_1 << 1;

	private Context mContext;
	private DPObject dpBatchTicket;
	private String desc1 = "\u202215\u5206\u949f\u5185\u51fa\u793a\u6b64\u9a8c\u8bc1\u7801\u7ed9\u5546\u6237\uff0c\u5b8c\u6210\u6279\u91cf\u9a8c\u8bc1"; // 15分钟内出示此验证码给商户，完成批量验证
	private String desc2 = "\u2022\u5982\u9700\u4fee\u6539\u9a8c\u5238\u6570\u91cf\uff0c\u91cd\u65b0\u751f\u6210\u4e00\u904d\u5373\u53ef"; // 如需修改验券数量，重新生成一遍即可
	private TextView desc1TextView;
	private TextView desc2TextView;
	private TextView titleView;
	private TextView codeView;
	private TextView validateTimeView;
	/**
	 * Static, so all instances share it. The pattern prints month and day without zero padding,
	 * followed by a 24-hour time.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy\u5E74M\u6708d\u65E5 HH:mm");

	public BatchTicketInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BatchTicketInfo(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(android.R.id.title);
		codeView = (TextView) findViewById(R.id.coupon_code);
		validateTimeView = (TextView) findViewById(R.id.validate_time);
		desc1TextView = (TextView) findViewById(R.id.desc1);
		desc2TextView = (TextView) findViewById(R.id.desc2);
		// Characters at index 1 through 5 are colored, which skips the bullet at index 0.
		SpannableString text = new SpannableString(desc1);
		text.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.light_orange)), 1, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Both description strings go into desc2TextView, one per line. desc1TextView keeps
		// whatever text it was inflated with.
		desc2TextView.setText(text);
		desc2TextView.append("\n" + desc2);
	}

	public DPObject getBatchTicket() {
		return dpBatchTicket;
	}

	/**
	 * onFinishInflate must have run first, since this writes into the views it looked up. A null
	 * argument throws at the first getString call.
	 */
	public void setBatchTicket(DPObject dpBatchTicket) {
		this.dpBatchTicket = dpBatchTicket;
		titleView.setText(dpBatchTicket.getString("Title"));
		SpannableString text = new SpannableString(
				dpBatchTicket.getString("Code"));
		text.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.light_orange)), 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(Utils.dip2px(mContext, 28)), 0,
				text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Text added later with append carries no spans, so the label that follows keeps the
		// default style.
		codeView.setText(text);
		codeView.append("  \u6279\u91cf\u9a8c\u8bc1\u7801 "); // 批量验证码
		Date date = new Date(
				dpBatchTicket.getTime("generate_time_local"));
		validateTimeView
				.setText(sdf.format(date)+"生成  ");
		// For a count of 3, the whole run "共3张" gets the orange color and 18 dip size, and is
		// appended after the time text.
		SpannableString text2 = new SpannableString("\u5171"
				+ dpBatchTicket.getInt("contain_coupou_count") + "\u5F20"); // 共N张
		text2.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.light_orange)), 0, text2.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text2.setSpan(new AbsoluteSizeSpan(Utils.dip2px(mContext, 18)), 0,
				text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		validateTimeView.append(text2);
	}

	/**
	 * Any value other than MODE_1 or MODE_2 leaves visibility unchanged.
	 */
	public void setMode(int mode) {
		if (mode == MODE_1) {
			desc1TextView.setVisibility(VISIBLE);
			desc2TextView.setVisibility(GONE);
		} else if (mode == MODE_2) {
			desc1TextView.setVisibility(GONE);
			desc2TextView.setVisibility(VISIBLE);
		}
	}
}

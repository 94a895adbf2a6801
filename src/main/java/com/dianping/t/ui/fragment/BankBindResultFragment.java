/*
 * Turns a message string into text whose first phone-like number is tappable and opens the dialer
 * with that number. Subclasses call getStringMaskTelephone and set the result on a TextView. The
 * inner span styles the number and starts the dial intent through the fragment.
 */
package com.dianping.t.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BankBindResultFragment extends BaseFragment {

	/**
	 * Matches an area code of 3 or 4 digits, a hyphen, then 7 or 8 digits, for example
	 * "010-12345678".
	 */
	private final String teleReg = "(\\d{3,4}-\\d{7,8})";
	private final Pattern telePattern = Pattern.compile(teleReg);
	private Matcher matcher;

	/**
	 * Empty or null input is returned as is; otherwise the string is wrapped in a
	 * SpannableStringBuilder and only the first match gets a span, because find() is called once.
	 */
	protected CharSequence getStringMaskTelephone(String str) {
		CharSequence newChars = str;
		if (!TextUtils.isEmpty(str)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			matcher = telePattern.matcher(str);
			if (matcher.find()) {
				String telestr = matcher.group();
				// indexOf finds the matched text's position; the end is the start plus the match
				// length.
				int start = str.indexOf(telestr);
				int end = start + telestr.length();
				TelephoneClickableSpan clickableSpan = new TelephoneClickableSpan(str.substring(start, end));
				ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			newChars = ssb;
		}
		return newChars;
	}

	class TelephoneClickableSpan extends ClickableSpan {

		private String str;

		public TelephoneClickableSpan(String telephone) {
			super();
			this.str = telephone;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// The default ClickableSpan drawing underlines the text; this keeps the link color but
			// drops the underline.
			ds.setUnderlineText(false);
			ds.setColor(Color.rgb(64, 128, 255));// 设置文本颜色
		}

		@Override
		public void onClick(View widget) {
			// ACTION_DIAL only fills in the dialer with the number; the user still has to place
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + str));
			startActivity(intent);
		}
	}
}

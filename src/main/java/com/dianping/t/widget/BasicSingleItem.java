package com.dianping.t.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: its title (android:text) on the left and a subtitle on the right, hidden while
 * it is empty. The whole row takes the taps.
 */
public class BasicSingleItem extends LinearLayout {
	private final TextView subTitle;

	public BasicSingleItem(Context context) {
		this(context, null);
	}

	public BasicSingleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		TextView title = new TextView(context);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		title.setText(a.getText(0));
		a.recycle();
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		subTitle = new TextView(context);
		subTitle.setVisibility(GONE);
		addView(subTitle);
	}

	public void setSubTitle(String text) {
		subTitle.setText(text);
		subTitle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}
}

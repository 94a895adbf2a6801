package com.dianping.t.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title (android:text) over a second line (android:summary), and a check box on
 * the right that shows the row's state. The whole row takes the taps; the listener gets the row.
 */
public class DoubleLineCheckView extends LinearLayout implements Checkable {
	private static final int[] ATTRS = { android.R.attr.text, android.R.attr.summary };

	private final CheckBox checkBox;

	public DoubleLineCheckView(Context context) {
		this(context, null);
	}

	public DoubleLineCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout lines = new LinearLayout(context);
		lines.setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		for (int i = 0; i < ATTRS.length; i++) {
			TextView line = new TextView(context);
			line.setText(a.getText(i));
			line.setVisibility(a.hasValue(i) ? VISIBLE : GONE);
			lines.addView(line);
		}
		a.recycle();
		addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		checkBox = new CheckBox(context);
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		addView(checkBox);
	}

	public void setMyOnClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
	}

	@Override
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void toggle() {
		checkBox.toggle();
	}
}

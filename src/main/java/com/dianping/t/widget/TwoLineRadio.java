/*
 * Builds its children in code: a radio button, plus a vertical block holding the title and a
 * description line. The title comes from the android:text attribute. Clicks land on the whole row,
 * because the inner button neither clicks nor takes focus. The Checkable methods only forward to
 * that button, so checked state changes only when the owner calls them.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A row that is one choice: a radio button beside a title (android:text) and an optional second line. The whole
 * row takes the click; its listener gets the row. Checking is left to the owner, which keeps one
 * of several rows checked.
 */
public class TwoLineRadio extends LinearLayout implements Checkable {
    private final RadioButton button;
    private final TextView text, desc;

    public TwoLineRadio(Context context) {
        this(context, null);
    }

    public TwoLineRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        button = new RadioButton(context);
        // Without these the button would take its own touches, checking itself and leaving the
        // row's listener unaware.
        button.setClickable(false);
        button.setFocusable(false);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(VERTICAL);
        text = new TextView(context);
        desc = new TextView(context);
        // Stays hidden until setDesc gets non-empty text.
        desc.setVisibility(GONE);
        if (attrs != null) {
            // A resource reference gives a nonzero id; otherwise the literal value is used. When
            // android:text is absent, getAttributeValue returns null and the title stays empty.
            int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0)
                text.setText(textRes);
            else
                text.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        }
        lines.addView(text);
        lines.addView(desc);
        // A width of 0 with weight 1 lets the text block take all the width left beside the
        // button.
        addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setMyOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setText(String s) {
        text.setText(s);
    }

    public void setDesc(String s) {
        desc.setText(s);
        // Null or empty text hides the line, so the title alone fills the block.
        desc.setVisibility(s == null || s.length() == 0 ? GONE : VISIBLE);
    }

    public void setRadioButtonDrawable(int resId) {
        button.setButtonDrawable(resId);
    }

    @Override
    public void setChecked(boolean checked) {
        button.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return button.isChecked();
    }

    @Override
    public void toggle() {
        button.toggle();
    }
}

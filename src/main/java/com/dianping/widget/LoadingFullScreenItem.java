/*
 * Stacks a spinner over a grey tips line in a centred vertical layout; the tips start with a
 * default loading text that setTips replaces.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A centred spinner with a line of tips under it, to fill a screen that is loading.
 */
public class LoadingFullScreenItem extends LinearLayout {
    private final TextView tips;

    public LoadingFullScreenItem(Context context) {
        this(context, null);
    }

    public LoadingFullScreenItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // A plain ProgressBar takes the default indeterminate style, so it spins without progress
        // values.
        addView(new ProgressBar(context));
        tips = new TextView(context);
        tips.setTextColor(Color.GRAY);
        tips.setText("载入中...");
        addView(tips);
    }

    public void setTips(String text) {
        tips.setText(text);
    }
}

package com.dianping.movie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Base of the seat-map image views; dm holds the screen metrics they scale by.
 */
public class ScaleImageView extends ImageView {

    protected DisplayMetrics dm;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dm = context.getResources().getDisplayMetrics();
    }
}

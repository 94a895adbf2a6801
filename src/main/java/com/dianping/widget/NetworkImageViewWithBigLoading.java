package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NetworkImageView whose placeholders fill the whole view instead of sitting in its centre.
 */
public class NetworkImageViewWithBigLoading extends NetworkImageView {

    public NetworkImageViewWithBigLoading(Context context) {
        this(context, null, 0);
    }

    public NetworkImageViewWithBigLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageViewWithBigLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ScaleType placeholderScaleType() {
        return ScaleType.FIT_XY;
    }
}

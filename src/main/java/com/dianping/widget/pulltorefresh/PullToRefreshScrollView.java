/*
 * Pull to refresh around a scroll view: the base class wraps the view created here and asks
 * isReadyForPull whether a downward drag may start a pull.
 */
package com.dianping.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dianping.widget.MyScrollView;

/**
 * Pull to refresh around a ScrollView (a MyScrollView, which reports its scrolling).
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new MyScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        // Ready only while the content sits at its very top, at scrollY 0; once it is scrolled
        // down by even one pixel, this returns false.
        return getRefreshableView().getScrollY() == 0;
    }
}

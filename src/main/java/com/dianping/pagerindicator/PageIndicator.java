/*
 * Contract for an indicator that is bound to a ViewPager, receives its page-change callbacks, can
 * forward them to another listener, and refreshes when data changes.
 */
package com.dianping.pagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void notifyDataSetChanged();
}

/*
 * Extends ViewPager with a self-reposting Runnable that advances one page per interval, and with
 * an overlay painted after the pages in dispatchDraw: a translucent title band and a row of dots
 * drawn through NavigationDot.drawCircle. The adapter base class supplies inflated loading and
 * error pages and makes every data change rebuild all pages. startAutoFlip and stopAutoFlip own
 * the single pending Runnable, and detaching from the window stops it.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.t.R;

/**
 * A ViewPager that can flip itself on a timer (wrapping to the first page), draw page dots and
 * the current page's title (its adapter's getPageTitle) over its bottom edge.
 */
public class FlipPager extends ViewPager {

    /** Pager adapter whose pages are rebuilt on every data change; gives loading and error pages. */
    public abstract static class FlipperPagerAdapter extends PagerAdapter {

        /**
         * POSITION_NONE makes ViewPager destroy and re-instantiate every page on
         * notifyDataSetChanged, so changed data always shows.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the object as a View relies on instantiateItem returning the view it added
            // to the container.
            container.removeView((View) object);
        }

        public View getLoadingView(ViewGroup container) {
            // attachToRoot is false, so the view is returned unattached and the caller adds it in
            // instantiateItem.
            return LayoutInflater.from(container.getContext()).inflate(R.layout.loading_item, container, false);
        }

        /** With a null retry the retry button is hidden. */
        public View getFailedView(String msg, final LoadingErrorView.LoadRetry retry, ViewGroup container) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.error_item, container, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(msg);
            View button = view.findViewById(R.id.btn_retry);
            button.setVisibility(retry == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (retry != null)
                        retry.loadRetry(v);
                }
            });
            return view;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasTitle = true, dotMode;
    private int flipInterval;

    /**
     * Wraps by modulo, e.g. with 3 pages item 2 goes to 0; it reposts even with fewer than two
     * pages, so the timer runs until stopAutoFlip.
     */
    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1)
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            postDelayed(this, flipInterval);
        }
    };

    public FlipPager(Context context) {
        this(context, null);
    }

    public FlipPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void hasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
        invalidate();
    }

    public void enableNavigationDotMode(boolean enable) {
        dotMode = enable;
        invalidate();
    }

    public void setFlipperPageMargin(int margin) {
        setPageMargin(margin);
    }

    public void startAutoFlip(int interval) {
        // Removing first keeps repeated starts from queuing two runnables and flipping twice as
        // often.
        stopAutoFlip();
        flipInterval = interval;
        postDelayed(flip, interval);
    }

    public void stopAutoFlip() {
        removeCallbacks(flip);
    }

    public void notifyDataSetChanged() {
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the runnable would keep reposting itself after the view is gone.
        stopAutoFlip();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PagerAdapter adapter = getAdapter();
        if (adapter == null)
            return;
        float density = getResources().getDisplayMetrics().density;
        // ViewPager scrolls its content sideways, so drawing from getScrollX keeps the overlay
        // fixed on screen; bottom is the text baseline and the dots' lower edge, 8 dp up.
        int x = getScrollX(), bottom = getHeight() - (int) (8 * density);
        // getPageTitle returning null counts as no title: no band is drawn and the dots are
        // centred.
        CharSequence title = hasTitle && adapter.getCount() > 0 ? adapter.getPageTitle(getCurrentItem()) : null;
        if (title != null) {
            paint.setColor(0x80000000);
            canvas.drawRect(x, getHeight() - 28 * density, x + getWidth(), getHeight(), paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            canvas.drawText(title.toString(), x + 8 * density, bottom, paint);
        }
        if (dotMode) {
            int n = adapter.getCount(), size = (int) (6 * density);
            // Each dot takes a slot twice its size; e.g. density 2, 3 pages, width 720 gives size
            // 12 and left 720-72-16=632 beside a title, or (720-72)/2=324 centred.
            float left = x + getWidth() - n * size * 2 - 8 * density;
            if (title == null)
                left = x + (getWidth() - n * size * 2) / 2f;
            for (int i = 0; i < n; i++)
                NavigationDot.drawCircle(canvas, paint, i == getCurrentItem() ? 0xFFFF6633 : 0x80FFFFFF, left + i * size * 2, bottom - size, size);
        }
    }
}

package com.dianping.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull to refresh around a scrolling view T. When T is at its top, dragging down opens a header
 * above it; released past the header's height, the header stays open, the listener's onRefresh
 * runs, and onRefreshComplete closes it again. Views written inside this one in a layout go into
 * T.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int RESET = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    /** The header: a status line, an optional "last updated" line and a spinner while refreshing. */
    public static class Header extends LinearLayout {
        final TextView status, updated;
        final ProgressBar progress;
        final int contentHeight;

        Header(Context context) {
            super(context);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            contentHeight = (int) (60 * getResources().getDisplayMetrics().density);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, contentHeight / 2));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER);
            status = new TextView(context);
            status.setTextColor(Color.DKGRAY);
            updated = new TextView(context);
            updated.setTextColor(Color.GRAY);
            updated.setVisibility(GONE);
            texts.addView(status);
            texts.addView(updated);
            addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, contentHeight));
        }

        public void setLastUpdatedLabel(CharSequence label) {
            updated.setText(label);
            updated.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
        }

        void show(int state) {
            status.setText(state == REFRESHING ? "正在载入..." : state == RELEASE ? "松开立即刷新" : "下拉刷新");
            progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        }
    }

    private final Header header;
    private final FrameLayout wrapper;
    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean scrollingWhileRefreshing = true, overScroll = true, dragging;
    private int state = RESET;
    private float initialY;
    private OnRefreshListener<T> onRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new Header(context);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(wrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when T shows its first content at its top, so a drag down pulls the header. */
    protected abstract boolean isReadyForPull();

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup)
            ((ViewGroup) refreshableView).addView(child, index, params);
        else
            throw new UnsupportedOperationException("the refreshable view holds no children");
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** Frame around the refreshable view, where empty views are placed. */
    protected FrameLayout getRefreshableViewWrapper() {
        return wrapper;
    }

    public Header getLoadingLayoutProxy() {
        return header;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** false: while refreshing, touches do not reach the refreshable view. */
    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshing = enabled;
    }

    /** false: the header cannot be pulled further than its own height. */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
        overScroll = enabled;
    }

    public void onRefreshComplete() {
        if (state != RESET)
            setState(RESET, 0);
    }

    private void setState(int state, int headerHeight) {
        this.state = state;
        header.show(state);
        header.getLayoutParams().height = headerHeight;
        header.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (state == REFRESHING)
            return !scrollingWhileRefreshing;
        if (mode == Mode.DISABLED)
            return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialY = ev.getY();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !dragging && ev.getY() - initialY > touchSlop && isReadyForPull()) {
            initialY = ev.getY();
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == REFRESHING)
            return !scrollingWhileRefreshing;
        if (mode == Mode.DISABLED)
            return false;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            initialY = ev.getY();
            dragging = isReadyForPull();
            return dragging;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                int pull = (int) Math.max(0, (ev.getY() - initialY) / 2);
                if (!overScroll)
                    pull = Math.min(pull, header.contentHeight);
                setState(pull >= header.contentHeight ? RELEASE : PULL, pull);
            }
            return dragging;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!dragging)
                return false;
            dragging = false;
            if (state == RELEASE) {
                setState(REFRESHING, header.contentHeight);
                if (onRefreshListener != null)
                    onRefreshListener.onRefresh(this);
            } else {
                setState(RESET, 0);
            }
            return true;
        }
        return false;
    }
}

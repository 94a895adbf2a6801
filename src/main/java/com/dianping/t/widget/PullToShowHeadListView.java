/*
 * Extends ListView with a header that hides behind a negative top padding and is revealed by
 * dragging down while the list shows its first item. onTouchEvent measures the drag against startY
 * and moves between DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, and
 * changeHeaderViewByState applies the padding for each state. Releasing past the header's height
 * opens it fully and calls the OnPullToShowHeaderListener; onRefreshComplete hides it again. The
 * view registers itself as its own scroll listener to learn when the first item is on top, and it
 * forwards scroll events to a listener set through setOnListViewScrollListener. setHeadView must
 * run before setOnPullToShowHeaderListener, which reads the header's padding.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class PullToShowHeadListView
    extends ListView implements AbsListView.OnScrollListener {

    private static final int DONE = 3;
    /**
     * The drag distance is divided by this before it becomes header padding, so the header moves
     * more slowly than the finger. With a 100 px header, the finger must travel 130 px to reveal
     * it fully.
     */
    private static final float RATIO = 1.3F;
    private static final int RELEASE_To_REFRESH = 0;
    private static final int PULL_To_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int LOADING = 4;

    private View headView;
    private int firstItemIndex;
    /**
     * True once a start point has been stored in startY for the current gesture. It is cleared on
     * ACTION_UP and by setLoading.
     */
    private boolean isRecored;
    private int headContentHeight;
    private OnPullToShowHeaderListener onPullToShowHeaderListener;
    private int startY;
    private boolean isBack;
    private int state;
    /**
     * Gates all pull handling in onTouchEvent. setOnPullToShowHeaderListener sets it from the
     * header's padding, and it is cleared when the header enters REFRESHING.
     */
    private boolean isShowHeaderable;
    private OnScrollListener onScrollListener;

    public PullToShowHeadListView(Context context) {
        super(context);
        init(context);
    }

    public PullToShowHeadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundDrawable(null);
        setCacheColorHint(context.getResources().getColor(android.R.color.transparent));
        // Registers the view as its own scroll listener so onScroll keeps firstItemIndex current.
        // Callers must use setOnListViewScrollListener, because calling setOnScrollListener would
        // replace this registration.
        setOnScrollListener(this);
        this.state = DONE;
        this.isShowHeaderable = false;
    }

    public void setHeadView(View headerView) {
        setHeadView(headerView, false);
    }

    public void setHeadView(View headerView, boolean showHeader) {
        this.headView = headerView;
        // The header is measured before it is added so its natural height is known. That height
        // becomes the negative top padding that hides it.
        measureView(this.headView);
        this.headContentHeight = this.headView.getMeasuredHeight();
        if (!showHeader) {
            this.headView.setPadding(0, -1 * this.headContentHeight, 0, 0);
        }
        this.headView.invalidate();
        addHeaderView(this.headView, null, true);
    }

    public void setOnListViewScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = true;
        if (this.isShowHeaderable == true) {
            switch (event.getAction()) {
                default:
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A start point is taken only when the first item is at the top, so a drag
                    // that begins mid-list cannot open the header.
                    if (this.firstItemIndex == 0 && !this.isRecored) {
                        this.isRecored = true;
                        this.startY = (int) event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, a drag still short of the threshold collapses the header. One
                    // past the threshold pins the header fully open and notifies the listener.
                    // Idle and refreshing states are left unchanged.
                    if (this.state != REFRESHING && this.state != LOADING && this.state != DONE) {
                        if (this.state == PULL_To_REFRESH) {
                            this.state = DONE;
                            changeHeaderViewByState();
                        } else if (this.state == RELEASE_To_REFRESH) {
                            this.state = REFRESHING;
                            changeHeaderViewByState();
                            onPullToShowHeader();
                        }
                    }
                    this.isRecored = false;
                    this.isBack = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();
                    // If ACTION_DOWN came while the list was scrolled, the start point is captured
                    // here once the list reaches its first item during the move.
                    if (!this.isRecored && this.firstItemIndex == 0) {
                        this.isRecored = true;
                        this.startY = tempY;
                    }
                    if (this.state != REFRESHING && this.isRecored && this.state != LOADING) {
                        if (this.state == RELEASE_To_REFRESH) {
                            // setSelection(0) keeps the list pinned at the top while the header
                            // padding changes.
                            setSelection(0);
                            // Example with headContentHeight 100: a 65 px drag gives 65 / 1.3 =
                            // 50, which is under the height, so the state drops back to
                            // PULL_To_REFRESH. Dragging above the start point returns to DONE. The
                            // padding then becomes 50 - 100 = -50, showing half the header.
                            if ((tempY - this.startY) / RATIO < this.headContentHeight
                                && tempY - this.startY > 0) {
                                this.state = PULL_To_REFRESH;
                                changeHeaderViewByState();
                            } else if (tempY - this.startY <= 0) {
                                this.state = DONE;
                                changeHeaderViewByState();
                            }
                            this.headView.setPadding(0,
                                (int) ((tempY - this.startY) / RATIO - this.headContentHeight), 0, 0);
                        } else if (this.state == PULL_To_REFRESH) {
                            setSelection(0);
                            // A 130 px drag gives 100, which reaches the header height, so the
                            // state becomes RELEASE_To_REFRESH and the padding reaches 0.
                            if ((tempY - this.startY) / RATIO >= this.headContentHeight) {
                                this.state = RELEASE_To_REFRESH;
                                this.isBack = true;
                                changeHeaderViewByState();
                            } else if (tempY - this.startY <= 0) {
                                this.state = DONE;
                                changeHeaderViewByState();
                            }
                            this.headView.setPadding(0, -1 * this.headContentHeight
                                + (int) ((tempY - this.startY) / RATIO), 0, 0);
                        } else if (this.state == DONE && tempY - this.startY > 0) {
                            // From DONE, any downward movement enters PULL_To_REFRESH; the padding
                            // starts following the finger on the next move event.
                            this.state = PULL_To_REFRESH;
                            changeHeaderViewByState();
                        }
                    }
                    break;
            }
        }
        // The base list handling runs for every event, so scrolling still works alongside the
        // pull. If it throws, the trace is printed and the event is still reported as handled.
        try {
            flag = super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Opens the header without a drag. It enters REFRESHING, scrolls to the top, notifies the
     * listener and clears the gesture tracking, which leaves pulling disabled just as a completed
     * pull does.
     */
    public void setLoading() {
        this.state = REFRESHING;
        setSelection(0);
        changeHeaderViewByState();
        onPullToShowHeader();
        this.isRecored = false;
        this.isBack = false;
    }

    /**
     * Applies the padding for the current state. REFRESHING shows the whole header and DONE hides
     * it behind its measured height. PULL_To_REFRESH only clears isBack and leaves the padding to
     * onTouchEvent.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case PULL_To_REFRESH:
                if (isBack) {
                    isBack = false;
                }
                break;
            case REFRESHING:
                headView.setPadding(0, 0, 0, 0);
                // Once the header is shown, pulling is switched off; onRefreshComplete does not
                // switch it back on.
                isShowHeaderable = false;
                break;
            case DONE:
                headView.setPadding(0, -1 * this.headContentHeight, 0, 0);
                break;
        }
    }

    public void setOnPullToShowHeaderListener(OnPullToShowHeaderListener listener) {
        this.onPullToShowHeaderListener = listener;
        // Pulling is enabled only while the header is hidden. If the header was added already
        // visible, the listener is called at once instead.
        this.isShowHeaderable =
            this.headView.getPaddingTop() == -1 * this.headContentHeight ? true : false;
        if (!this.isShowHeaderable && listener != null) {
            listener.onPullToShowHeader();
        }
    }

    /**
     * Hides the header by returning to DONE. isShowHeaderable is left as it is, so pulling stays
     * disabled after a refresh until setOnPullToShowHeaderListener is called again with the header
     * hidden.
     */
    public void onRefreshComplete() {
        this.state = DONE;
        changeHeaderViewByState();
    }

    private void onPullToShowHeader() {
        if (onPullToShowHeaderListener != null) {
            onPullToShowHeaderListener.onPullToShowHeader();
        }
    }

    /**
     * Measures a view before it has a parent. A view without layout params is given list params of
     * full width and wrapped height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }
        child.setLayoutParams(params);
        int childWidthSpec = getChildMeasureSpec(0, 0, params.width);
        // A positive fixed height is measured exactly. Match and wrap heights use UNSPECIFIED, so
        // the view reports its natural content height.
        int childHeightSpec =
            params.height > 0 ? View.MeasureSpec
                .makeMeasureSpec(params.height,
                    View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * Records the first visible position, which onTouchEvent uses to allow a pull only at the top,
     * then forwards the call.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        this.firstItemIndex = firstVisibleItem;
        if (this.onScrollListener != null) {
            this.onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.onScrollListener != null) {
            this.onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public interface OnPullToShowHeaderListener {

        void onPullToShowHeader();
    }
}

package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView that hides itself (GONE) when its text is wider than the room it is given,
 * and tells its listener about every visibility change. It hides itself at most once per text, so
 * a listener that shows it again is not overruled.
 */
public class AutoHideTextView extends TextView {

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(int visiblity);
    }

    private OnVisibilityChangedListener listener;
    private boolean autoHidden;

    public AutoHideTextView(Context context) {
        this(context, null);
    }

    public AutoHideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        autoHidden = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int room = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (!autoHidden && getVisibility() == VISIBLE && getPaint().measureText(getText().toString()) > room) {
            autoHidden = true;
            setVisibility(GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        int old = getVisibility();
        super.setVisibility(visibility);
        if (old != visibility && listener != null)
            listener.onVisibilityChanged(visibility);
    }
}

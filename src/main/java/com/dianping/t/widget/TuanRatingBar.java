/*
 * A five-star rating view drawn directly on a canvas. star holds the number of filled stars, and
 * touch sets it from the finger's horizontal position. While a finger is down, the pressed
 * drawables replace the normal ones. Every star shares one bounds rectangle, so setStarSize
 * resizes them all. Listeners hear each change during a drag and once more when the touch ends.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dianping.t.R;

public class TuanRatingBar extends View {
    int star;
    boolean isDown;

    Rect bounds;
    Drawable empty_normal;
    Drawable empty_pressed;
    Drawable selected_normal;
    Drawable selected_pressed;

    OnRatingChangedListener listener;

    public TuanRatingBar(Context context) {
        this(context, null);
    }

    public TuanRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuanRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = getResources();

        empty_normal = resources.getDrawable(R.drawable.star_0_normal);
        // Star size defaults to the empty star's intrinsic size. All four drawables are drawn into
        // this same rectangle.
        bounds = new Rect(0, 0, empty_normal.getIntrinsicWidth(), empty_normal.getIntrinsicHeight());

        empty_pressed = resources.getDrawable(R.drawable.star_0_pressed);
        selected_normal = resources.getDrawable(R.drawable.star_1_normal);
        selected_pressed = resources.getDrawable(R.drawable.star_1_pressed);
    }

    public void setStarSize(int width) {
        bounds.set(0, 0, width, width);
    }

    public void setOnRatingChangedListener(OnRatingChangedListener l) {
        listener = l;
    }

    public int star() {
        return star;
    }

    /**
     * Unlike touch input, this value is not clamped. The listener is notified and a redraw
     * requested only when the value actually changes.
     */
    public void setStar(int value) {
        if (star != value) {
            star = value;
            if (listener != null) {
                listener.onRatingChanged(value);
            }
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is five star widths and height is one star height, plus padding, whatever the
        // measure specs say.
        setMeasuredDimension(bounds.width() * 5 + getPaddingLeft() + getPaddingRight(),
                bounds.height() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int start = star;

        canvas.translate(getPaddingLeft(), getPaddingTop());
        for (int i = 0;i < 5;i++) {
            Drawable drawable;
            // Stars whose index is below star are filled, so star 3 fills indices 0 to 2.
            if (isDown) {
                drawable = (i < start) ? selected_pressed : empty_pressed;
            } else {
                drawable = (i < start) ? selected_normal : empty_normal;
            }

            drawable.setBounds(bounds);
            canvas.save();
            canvas.translate(bounds.width() * i, 0);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // No break here: ACTION_DOWN falls into the ACTION_MOVE case, so the first touch
                // already sets a rating.
                isDown = true;

            case MotionEvent.ACTION_MOVE:
                {
                    float x = event.getX();
                    x -= getPaddingLeft();
                    x /= bounds.width();

                    // With 40px stars and 10px left padding, a touch at x=95 gives
                    // (95-10)/40=2.125, which rounds to 2. Touches left of the bar clamp to 0, and
                    // touches past it clamp to 5.
                    int value = Math.min(5, Math.max(Math.round(x), 0));
                    if (star != value) {
                        star = value;
                        if (listener != null) {
                            listener.onRatingChanged(value);
                        }
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // afterRatingChanged fires on release or cancel even if the rating never changed,
                // passing the final value.
                isDown = false;
                if (listener != null) {
                    listener.afterRatingChanged(star);
                }
                invalidate();
                break;
        }

        return true;
    }

    public interface OnRatingChangedListener {
        public void onRatingChanged(int star);
        public void afterRatingChanged(int star);
    }
}

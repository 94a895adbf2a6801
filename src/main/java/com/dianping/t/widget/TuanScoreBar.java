/*
 * A five-box score picker in which each position has its own pair of drawables, plain and
 * selected. score runs from -1, meaning nothing chosen, up to 4, and every box up to and including
 * score is drawn selected. Touch and setScore change it and call the listener's no-argument
 * onRatingChanged. afterRatingChanged is called when a touch ends, and the listener must read
 * score() to get the value.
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

public class TuanScoreBar extends View {
    int score;

    Rect bounds;
    Drawable[] scores = new Drawable[5];
    Drawable[] score_selected = new Drawable[5];

    OnRatingChangedListener listener;

    public TuanScoreBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // -1 starts the bar with no box selected.
        score = -1;

        Resources resources = getResources();

        scores[0] = resources.getDrawable(R.drawable.ratingbox_0);
        // Box size comes from the first plain box's intrinsic size and is used for all five boxes.
        bounds = new Rect(0, 0, scores[0].getIntrinsicWidth(), scores[0].getIntrinsicHeight());
        score_selected[0] = resources.getDrawable(R.drawable.ratingbox_0_selected);
        
        scores[1] = resources.getDrawable(R.drawable.ratingbox_1);
        score_selected[1] = resources.getDrawable(R.drawable.ratingbox_1_selected);
        
        scores[2] = resources.getDrawable(R.drawable.ratingbox_2);
        score_selected[2] = resources.getDrawable(R.drawable.ratingbox_2_selected);
        
        scores[3] = resources.getDrawable(R.drawable.ratingbox_3);
        score_selected[3] = resources.getDrawable(R.drawable.ratingbox_3_selected);
        
        scores[4] = resources.getDrawable(R.drawable.ratingbox_4);
        score_selected[4] = resources.getDrawable(R.drawable.ratingbox_4_selected);
    }

    public TuanScoreBar(Context context) {
        this(context, null);
    }

    public TuanScoreBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnRatingChangedListener(OnRatingChangedListener l) {
        listener = l;
    }

    public int score() {
        return score;
    }

    /**
     * No clamping here: any value of 4 or more selects all five boxes, and anything below -1
     * selects none.
     */
    public void setScore(int value) {
        if (score != value) {
            score = value;
            if (listener != null) {
                listener.onRatingChanged();
            }
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(bounds.width() * 5 + getPaddingLeft() + getPaddingRight(),
                bounds.height() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Turns the zero-based score into a count of selected boxes, so -1 draws none and 2 draws
        // boxes 0 to 2.
        int start = score + 1;

        canvas.translate(getPaddingLeft(), getPaddingTop());
        for (int i = 0;i < 5;i++) {
            Drawable drawable;
            drawable = (i < start) ? score_selected[i] : scores[i];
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
            // Falls through to ACTION_MOVE, so a tap sets the score immediately.
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_MOVE:
                {
                    float x = event.getX();
                    x -= getPaddingLeft();
                    x /= bounds.width();

                    // Rounding and then subtracting one maps x to a box. With 40px boxes and no
                    // padding, x=100 gives 2.5, which rounds to 3, so the score is 2. A touch in
                    // the first half of box 0 gives -1, which clears the choice, and touches past
                    // the end clamp to 4.
                    int value = Math.min(4, Math.max(Math.round(x) - 1, -1));
                    if (score != value) {
                        score = value;
                        if (listener != null) {
                            listener.onRatingChanged();
                        }
                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Sent on every release or cancel, whether or not the score changed.
                if (listener != null) {
                    listener.afterRatingChanged();
                }
                invalidate();
                break;
        }

        return true;
    }

    public interface OnRatingChangedListener {
        public void onRatingChanged();
        public void afterRatingChanged();
    }
}

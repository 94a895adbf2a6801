/*
 * Keeps the dot count, the highlighted index and the index it left, and draws every dot plus a
 * highlight that slides between them. setCurrentIndex records a move and its start time; onDraw
 * works out how far along the slide is and posts a redraw every 16 ms until it ends. Dots are
 * drawables once ids are set, else filled circles; drawCircle is also used by FlipPager.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots with one highlighted. A looping row wraps from the last dot to the first and
 * back. Once the pager's flip interval is given, each move slides the highlight over a tenth of
 * it (at most 300 ms); without one, moves are instant.
 */
public class NavigationDot extends View {
    private static final int NORMAL = 0x80FFFFFF, PRESSED = 0xFFFF6633;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean loop;
    private int total, current, from, flipInterval;
    private long moveStart;
    private Drawable dotNormal, dotPressed;

    public NavigationDot(Context context, boolean loop) {
        super(context);
        this.loop = loop;
    }

    public NavigationDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loop = false;
    }

    public void setTotalDot(int total) {
        this.total = total;
        // Clamps into range and cancels any slide; with total 0 this gives max(0, -1) = 0, an
        // index with no dot.
        current = from = Math.max(0, Math.min(current, total - 1));
        requestLayout();
        invalidate();
    }

    public void setCurrentIndex(int index) {
        // Rejecting the unchanged index makes moveToNext at the last dot of a non-looping row a
        // no-op.
        if (index < 0 || index >= total || index == current)
            return;
        from = current;
        current = index;
        moveStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void moveToNext() {
        setCurrentIndex(current + 1 < total ? current + 1 : (loop ? 0 : current));
    }

    public void moveToPrevious() {
        setCurrentIndex(current > 0 ? current - 1 : (loop ? total - 1 : current));
    }

    public void setFlipInterval(int ms) {
        flipInterval = ms;
    }

    public void setDotNormalId(int id) {
        dotNormal = getResources().getDrawable(id);
        requestLayout();
        invalidate();
    }

    public void setDotPressedId(int id) {
        dotPressed = getResources().getDrawable(id);
        invalidate();
    }

    private int dotSize() {
        return dotNormal != null ? dotNormal.getIntrinsicWidth() : (int) (6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = dotSize();
        // Each dot gets a slot twice its width, e.g. 5 dots of 12 px ask for 120 by 12;
        // resolveSize lets the parent's spec cap or override that.
        setMeasuredDimension(resolveSize(total * size * 2, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = dotSize();
        // Centres the row; the half-size shift puts each dot in the middle of its 2×size slot.
        float left = (getWidth() - total * size * 2) / 2f + size / 2f;
        float y = (getHeight() - size) / 2f;
        long slide = Math.min(300, flipInterval / 10);
        // E.g. an interval of 5000 gives a 300 ms slide, 2000 gives 200, and 0 gives f = 1, an
        // instant move.
        float f = slide <= 0 ? 1 : Math.min(1f, (SystemClock.uptimeMillis() - moveStart) / (float) slide);
        for (int i = 0; i < total; i++)
            drawDot(canvas, dotNormal, NORMAL, left + i * size * 2, y, size);
        // The highlight sits between the two indices, e.g. from 0 to 2 at f = 0.5 it is over dot
        // 1; a looping wrap slides back across the row.
        drawDot(canvas, dotPressed, PRESSED, left + (from + (current - from) * f) * size * 2, y, size);
        if (f < 1)
            postInvalidateDelayed(16);
    }

    private void drawDot(Canvas canvas, Drawable d, int color, float x, float y, int size) {
        if (d != null) {
            // Each drawable is forced into a size×size square, where size comes from the normal
            // drawable's width.
            d.setBounds((int) x, (int) y, (int) x + size, (int) y + size);
            d.draw(canvas);
        } else {
            drawCircle(canvas, paint, color, x, y, size);
        }
    }

    static void drawCircle(Canvas canvas, Paint paint, int color, float x, float y, int size) {
        paint.setColor(color);
        canvas.drawCircle(x + size / 2f, y + size / 2f, size / 2f, paint);
    }
}

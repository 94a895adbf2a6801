/*
 * Draws a stroke Paint over the text in onDraw; the border colour is seeded from the text colour
 * once, so later int setTextColor calls leave the border as it was. The string setters parse and
 * forward to the int setters, dropping null or unparseable input.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView framed by a 1 px border of its own colour; colours may be given as "#RRGGBB" strings
 * (the "#" may be left out). An unreadable colour string changes nothing.
 */
public class ColorBorderTextView extends TextView {
    private final Paint borderPaint = new Paint();

    public ColorBorderTextView(Context context) {
        this(context, null);
    }

    public ColorBorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getCurrentTextColor());
    }

    /**
     * Adds a missing "#", so "ff0000" and "#ff0000" parse alike; any RuntimeException from
     * Color.parseColor becomes null.
     */
    private static Integer parse(String color) {
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setTextColor(String color) {
        Integer c = color == null ? null : parse(color);
        if (c != null)
            setTextColor(c);
    }

    public void setBorderColor(String color) {
        Integer c = color == null ? null : parse(color);
        if (c != null)
            setBorderColor(c);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Offsetting by the scroll position keeps the frame on the visible edges; the -1 keeps the
        // far strokes inside, e.g. a 100 px wide view strokes columns 0 to 99.
        canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() - 1, getScrollY() + getHeight() - 1, borderPaint);
    }
}

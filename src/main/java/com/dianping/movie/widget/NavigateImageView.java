/*
 * Draws the row-label strip for a seat map. drawView renders into a new bitmap 30dp wide and as
 * tall as the plan's Height. Into it go a top cap, a stretched middle and a bottom cap of the
 * row-bar drawables, and then each row name, centred at a vertical position derived from its
 * RowIndex. The scale argument selects one of two fixed spacings; setTextSize should be called
 * beforehand because drawView reads textSize. The finished bitmap becomes this view's image, and
 * recycle frees it.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.movie.constant.MovieConstant;

public class NavigateImageView extends ScaleImageView {
    Bitmap navBm;
    Bitmap seatBitmap;// 座位BITMAP
    DPObject seatPlan;
    /**
     * Text size in pixels used by drawView; it stays 30 until setTextSize picks another value.
     */
    private int textSize = MovieConstant.NAVIGATE_TEXTSIZE_SCALETYPE_FULL;

    public NavigateImageView(Context context) {
        super(context);
    }

    public NavigateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scale type 1 gives 30 and type 2 gives 42; any other value leaves the current size
     * unchanged.
     */
    public void setTextSize(int scaleType) {
        if (scaleType == MovieConstant.ORIGINALBITMAP_SCALETYPE_FULL) {
            textSize = MovieConstant.NAVIGATE_TEXTSIZE_SCALETYPE_FULL;
        } else if (scaleType == MovieConstant.ORIGINALBITMAP_SCALETYPE_SHRINK) {
            textSize = MovieConstant.NAVIGATE_TEXTSIZE_SCALETYPE_SHRINK;
        }
    }

    public void drawView(DPObject seatPlan, float scale, float x, float y, int h) {
        seatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.movie_seat_rest);
        this.seatPlan = seatPlan;

        final int height = seatPlan.getInt("Height");

        DPObject[] rowNameList = seatPlan.getArray("RowNameList");
        navBm = Bitmap.createBitmap(Utils.dip2px(getContext(), 30), height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(navBm);

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
        paint.setAntiAlias(true);

        Bitmap cinemaSeatRowTop = BitmapFactory.decodeResource(getResources(), R.drawable.cinema_seat_row_top);
        Bitmap cinemaSeatRowMiddle = BitmapFactory.decodeResource(getResources(), R.drawable.cinema_seat_row_middle);
        Bitmap cinemaSeatRowBottom = BitmapFactory.decodeResource(getResources(), R.drawable.cinema_seat_row_bottom);

        // Top edge of the stretched bar, with the top cap drawn just above it; e.g. scale 1 with y
        // = 10 puts it at 226.
        float drawCenter = 0;
        if (scale == 1) {
            drawCenter = y + 216;
        } else if (scale == 2) {
            drawCenter = y + 144;
        } else {
            drawCenter = y;
        }

        // Bottom edge of the stretched bar, where the bottom cap starts; e.g. scale 1 with h =
        // 1000 and y = 10 gives 950, so the middle piece is scaled to 950 - 226 = 724 px.
        float clacH = 0;
        if (scale == 1) {
            clacH = h + y - 60;
        } else if (scale == 2) {
            clacH = h + y - 40;
        } else {
            clacH = h + y;
        }

        canvas.drawBitmap(cinemaSeatRowTop, Utils.dip2px(getContext(), 6), drawCenter - cinemaSeatRowTop.getHeight(),
                paint);

        // createScaledBitmap rejects a height below 1, so clacH must end up at least one pixel
        // below drawCenter.
        Bitmap cinemaSeatRowMiddleSale = Bitmap.createScaledBitmap(cinemaSeatRowMiddle, cinemaSeatRowMiddle.getWidth(),
                (int) (clacH - drawCenter), true);
        canvas.drawBitmap(cinemaSeatRowMiddleSale, Utils.dip2px(getContext(), 6), drawCenter, paint);

        canvas.drawBitmap(cinemaSeatRowBottom, Utils.dip2px(getContext(), 6), clacH, paint);

        // Labels are drawn only for scale 1 or 2; any other scale gets the bar with no names. At
        // scale 1, row 1 sits at (1 - 1 + 3) * 78 = 234, plus the font height and 20 for the
        // baseline, and x centres the text in the 30dp strip.
        for (int i = 0; i < rowNameList.length; i++) {
            String text = rowNameList[i].getString("Name");
            float text_w = paint.measureText(text);
            if (scale == 1) {
                float row = (rowNameList[i].getInt("RowIndex") - 1 + 3) * 78;
                canvas.drawText(text, (Utils.dip2px(getContext(), 30) - text_w) / 2, row + getFontHeight(paint) + 20,
                        paint);
            } else if (scale == 2) {
                float row = (rowNameList[i].getInt("RowIndex") - 1 + 3) * 52;
                canvas.drawText(text, (Utils.dip2px(getContext(), 30) - text_w) / 2, row + getFontHeight(paint) + 13,
                        paint);
            }
        }

        setImageBitmap(navBm);
    }

    /**
     * Full glyph height rounded up, minus six times the density truncated to an int; e.g. 35.2 px
     * from ascent to descent at density 2 gives 36 - 12 = 24.
     */
    private int getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent) - (int) (dm.density * 6);
    }

    public void reset() {
        recycle();
    }

    /**
     * Releases only the label bitmap's pixels and keeps the reference in navBm; a later drawView
     * allocates a fresh bitmap.
     */
    public void recycle() {
        if (navBm != null) {
            navBm.recycle();
        }
    }
}

/*
 * Draws the labels from the indexer's getSections() in equal-height rows and maps each touch's y
 * to one of those rows. That row's position comes from the indexer and goes both to the list and
 * to the listener. All touches are consumed. With no indexer or no sections, only lifting the
 * finger has an effect.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical strip of the indexer's section labels beside a list. Touching or dragging over a
 * label jumps the list to that section's first position and reports the position; lifting the
 * finger reports onUnselected. Sections with no position (-1) are skipped.
 */
public class AlphabetBar extends View {

    public interface OnSelectedListener {
        void onSelected(int pos);

        void onUnselected();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;
    private SectionIndexer indexer;
    private OnSelectedListener listener;

    public AlphabetBar(Context context) {
        this(context, null);
    }

    public AlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setSectionIndexter(SectionIndexer indexer) {
        this.indexer = indexer;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private Object[] sections() {
        // A missing indexer or a null section array counts as no sections.
        Object[] s = indexer == null ? null : indexer.getSections();
        return s == null ? new Object[0] : s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = sections();
        int action = event.getAction();
        // Checked before the empty case, so lifting the finger always reports onUnselected.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null)
                listener.onUnselected();
            return true;
        }
        // A zero height would divide by zero below.
        if (sections.length == 0 || getHeight() == 0)
            return true;
        // With height 260 and 26 sections, y = 50 gives 50 * 26 / 260 = 5. Clamping maps touches
        // beyond either end to the first or last section.
        int section = Math.max(0, Math.min(sections.length - 1, (int) (event.getY() * sections.length / getHeight())));
        int pos = indexer.getPositionForSection(section);
        if (pos >= 0) {
            if (listView != null)
                listView.setSelection(pos);
            if (listener != null)
                listener.onSelected(pos);
        }
        // Returning true keeps move events coming while the finger drags.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object[] sections = sections();
        if (sections.length == 0)
            return;
        float h = getHeight() / (float) sections.length;
        // Text is 80% of a row's height, capped at 12 dp.
        paint.setTextSize(Math.min(h * 0.8f, 12 * getResources().getDisplayMetrics().density));
        for (int i = 0; i < sections.length; i++)
            canvas.drawText(String.valueOf(sections[i]), getWidth() / 2f, h * i + (h + paint.getTextSize()) / 2f, paint);
    }
}

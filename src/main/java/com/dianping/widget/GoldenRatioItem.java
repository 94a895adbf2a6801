package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dianping.t.R;

/**
 * A centred button (id R.id.btn_dp) as wide as the golden section (0.618) of this item's width.
 * Text, clicks and the enabled state go to the button.
 */
public class GoldenRatioItem extends FrameLayout {
    private final Button button;

    public GoldenRatioItem(Context context) {
        this(context, null);
    }

    public GoldenRatioItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setId(R.id.btn_dp);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Setting the child's width before super.onMeasure makes the frame measure the button at
        // that width; e.g. an offered 500 px gives (int) 309.0 = 309 px.
        button.getLayoutParams().width = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.618f);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        button.setOnClickListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calling super keeps the frame's own enabled state in step with the button's.
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}

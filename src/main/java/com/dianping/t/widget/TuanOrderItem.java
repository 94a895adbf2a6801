package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dianping.archive.DPObject;

/**
 * Base of the order list rows: holds the row's position and edit mode from the last showItem, and
 * the listener that a row's button reports that position to.
 */
public class TuanOrderItem extends LinearLayout {

    public interface OnButtonClickListener {
        void onButtonClick(int position);
    }

    protected OnButtonClickListener mListener;
    protected int position;
    protected boolean isEdit;

    public TuanOrderItem(Context context) {
        this(context, null);
    }

    public TuanOrderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /** state above 0: the row is checked (edit mode). */
    public void showItem(DPObject order, int position, boolean isEditMode, int state) {
        this.position = position;
        this.isEdit = isEditMode;
    }
}

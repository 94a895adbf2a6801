/*
 * Network image view that shows no placeholder and draws the loaded bitmap as its background; an
 * XML ratio attribute can optionally fix its height from its width.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.dianping.widget.NetworkImageView;

public class NetworkImageViewNoPlaceholder extends NetworkImageView {
	// w/h
	protected float widthHeightPer;

	public NetworkImageViewNoPlaceholder(Context context) {
		this(context, null, 0);
	}
	
	public NetworkImageViewNoPlaceholder(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public NetworkImageViewNoPlaceholder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Zeroing the inherited placeholder ids leaves the view blank while loading, when empty
		// and on error.
		placeholderEmpty = 0;
		placeholderError = 0;
		placeholderLoading = 0;
		TypedArray a = context.obtainStyledAttributes(attrs, com.dianping.t.R.styleable.NetworkImageView);
        // widthHeightPer is the width/height ratio; 0 means no fixed ratio.
        widthHeightPer = a.getFloat(com.dianping.t.R.styleable.NetworkImageView_widthHeightPer, 0F);
        a.recycle();
	}
	
	@Override
    public void setImageBitmap(Bitmap bm) {
        if (hasSavedScaleType) setScaleType(savedScaleType);
        currentPlaceholder = false;
        try {
        	// Set as the background, the bitmap stretches to the view's bounds. setBackground
        	// needs API 16; older platforms throw NoSuchMethodError and fall back to the
        	// deprecated setter.
        	setBackground(new BitmapDrawable(getResources(), bm));
        } catch (NoSuchMethodError e) {
        	setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
        }
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// With a ratio set, width comes from the spec size whatever its mode, and height is
		// derived from it: width 600 with ratio 1.5 gives height 400.
		if(widthHeightPer != 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int)(width / widthHeightPer);
			setMeasuredDimension(width, height);
		}
	}
}

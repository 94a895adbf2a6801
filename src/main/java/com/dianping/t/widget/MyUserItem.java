/*
 * Builds one row of a user menu from an icon, a title, a count hint, a count and a trailing
 * indicator image. The constructor inflates the layout, reads the MyUserItem styled attributes
 * with defaults and pushes each value through the public setters. Later calls to those setters or
 * to setItemStyle change the row. Visibility of the icon, count and indicator follows the setters'
 * rules, so the order of calls decides what ends up shown.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.t.R;

public class MyUserItem extends RelativeLayout {
    
    /**
     * Called from the constructor before any findViewById, so an override must inflate a layout
     * containing the same view ids.
     */
    protected void inflateLayout(Context context) {
    	this.inflate(context, R.layout.my_user_item, this);
    }
    
	/** Member **/
	private TextView titleTextView;
	private TextView countTextView;
	private TextView countHintTextView;
	private ImageView iconImageView;
	private ImageView moreImageView;
	
	/**
	 * Shows only the count hint.
	 */
	public static final int STYLE_1 = 1; // 只带提示
	/**
	 * Shows only the count.
	 */
	public static final int STYLE_2 = 2; // 只带数量
	
	public MyUserItem(Context context) {
	    this(context, null);
	}
	
	public MyUserItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyUserItem);
		int icon = a.getResourceId(R.styleable.MyUserItem_itemIcon, 0);
		String title = a.getString(R.styleable.MyUserItem_itemTitle);
		// Text sizes default to 18sp, 16sp and 18sp converted to pixels for this display. The
		// setters then apply them as raw pixels so they are not scaled twice.
		int titleSize = a.getDimensionPixelSize(R.styleable.MyUserItem_itemTitleSize,
		    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18F, getResources().getDisplayMetrics()));
		int titleColor = a.getColor(R.styleable.MyUserItem_itemTitleColor, 0xff323232);
		String countHint = a.getString(R.styleable.MyUserItem_itemCountHint);
		int countHintSize = a.getDimensionPixelSize(R.styleable.MyUserItem_itemCountHintSize,
		    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16F, getResources().getDisplayMetrics()));
		int countHintColor = a.getColor(R.styleable.MyUserItem_itemCountHintColor, 0xffffffff);
		String count = a.getString(R.styleable.MyUserItem_itemCount);
		int countSize = a.getDimensionPixelSize(R.styleable.MyUserItem_itemCountSize,
		    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18F, getResources().getDisplayMetrics()));
		int countColor = a.getColor(R.styleable.MyUserItem_itemCountColor, 0xff878787);
		// itemMoreIcon is read but its value is not used.
		a.getResourceId(R.styleable.MyUserItem_itemMoreIcon, 0);
		// Recycled only after all attributes have been read into locals.
		a.recycle();
		
		iconImageView = (ImageView) this.findViewById(R.id.icon);
		setLeftImageView(icon);
		
		titleTextView = (TextView) this.findViewById(R.id.title);
		setTitle(title);
		setTitleSize(titleSize);
		setTitleColor(titleColor);
		
		countHintTextView = (TextView) this.findViewById(R.id.counthint);
		setCountHint(countHint);
		setCountHintSize(countHintSize);
		setCountHintColor(countHintColor);
		
		
		countTextView = (TextView) this.findViewById(R.id.count);
		setCount(count);
		setCountColor(countColor);
		setCountSize(countSize);
		
		// The indicator's visibility is not set here; it stays as the layout defines it until
		// setIndicator is called.
		moreImageView = (ImageView) this.findViewById(R.id.more);
	}

	/**
	 * 
	 * @param resId 图片资源Id，为 0 表示不显示
	 */
    public void setLeftImageView(int resId) {
	    // A positive id sets the image and 0 hides the view. A negative id leaves the old image
	    // but makes the view visible.
	    if (resId > 0) {
	        iconImageView.setImageResource(resId);
	    }
	    iconImageView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Does not change visibility, so an icon hidden by a 0 id stays hidden.
	 */
	public void setLeftImageView(Drawable icon) {
	    iconImageView.setImageDrawable(icon);
	}

	public void setTitle(CharSequence title) {
		titleTextView.setText(title);
	}
	
	public void setTitleSize(int pixelSize) {
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
	}
	
	public void setTitleColor(int color) {
		titleTextView.setTextColor(color);
	}
	
	public void setCountHintEnabled() {
	    countHintTextView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_user_item_counthint_bg));
	}
	
	public void setCountHint(CharSequence counthint) {
	    countHintTextView.setText(counthint);
	}
	
	public void setCountHintSize(int pixelSize) {
	    countHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
	}
	
	public void setCountHintColor(int color) {
	    countHintTextView.setTextColor(color);
	}
	
	public void setCount(CharSequence count) {
		countTextView.setText(count);
		// A null or empty count hides the count view; any text shows it again.
		if (TextUtils.isEmpty(count)) {
		    countTextView.setVisibility(View.GONE);
		} else {
		    countTextView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setCountSize(int value) {
	    countTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
	}

	public void setCountColor(int color) {
		countTextView.setTextColor(color);
	}
	
	public void setIndicator(int resId) {
	    if (resId > 0) {
	        moreImageView.setImageResource(resId);
	    } 
	    // Same rule as setLeftImageView: 0 hides, any other id shows.
	    moreImageView.setVisibility((0 == resId) ? View.GONE : View.VISIBLE);
	}
	
	public void setIndicator(Drawable drawable) {
	    moreImageView.setImageDrawable(drawable);
	}
	
	/**
	 * With isCount false both count views are hidden. Style values other than STYLE_1 and STYLE_2
	 * leave visibility unchanged, and a later setCount can show the count again.
	 */
	public void setItemStyle(boolean isCount, int style) {
	    if (!isCount) {
	        countTextView.setVisibility(View.GONE);
	        countHintTextView.setVisibility(View.GONE);
	        return;
	    }
	    
	    if (style == STYLE_1) {
	        countTextView.setVisibility(View.GONE);
	        countHintTextView.setVisibility(View.VISIBLE);
	    } else if (style == STYLE_2) {
	        countTextView.setVisibility(View.VISIBLE);
	        countHintTextView.setVisibility(View.GONE);
	    }
	    
	}
	
}

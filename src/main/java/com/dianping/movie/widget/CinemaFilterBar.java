/*
 * Builds a row of image filter items, each tagged with a caller's object and wired to the
 * inherited click handler, with a divider between neighbours.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dianping.t.R;
import com.dianping.t.widget.FilterBar;

public class CinemaFilterBar extends FilterBar {

	public CinemaFilterBar(Context context) {
		super(context, null);
	}

	public CinemaFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addItem(Object obj, int drawRes) {
		// A divider is added only when a child already exists, so n items give n-1 dividers and
		// none leads the row.
		if (getChildCount() > 0) {
			ImageView divider = new ImageView(getContext());
			divider.setImageDrawable(getResources().getDrawable(R.drawable.filter_bar_divider));
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			addView(divider);
		}

		// Inflated without attaching so the item layout's params apply; the tag carries obj for
		// the handler.
		ImageView item = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.filter_bar_image_item, this, false);
		item.setTag(obj);
		item.setImageResource(drawRes);
		item.setOnClickListener(handler);
		this.addView(item);
	}

	@Override
	public void setEnabled(boolean enabled) {
	    super.setEnabled(enabled);
	    // Dividers are children too, so they follow the enabled state.
	    for (int i=0; i<getChildCount(); i++) {
	        getChildAt(i).setEnabled(enabled);
	    }
	}

}

/*
 * A LinearLayout that adds nothing beyond the two standard view constructors.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TableHeader extends LinearLayout {

	public TableHeader(Context context) {
		super(context);
	}

	public TableHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

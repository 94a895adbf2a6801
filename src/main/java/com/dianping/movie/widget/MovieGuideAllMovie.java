/*
 * Empty LinearLayout subclass with constructors for code and XML inflation; MovieGuideView
 * inflates it and attaches its click handler.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MovieGuideAllMovie extends LinearLayout {

    public MovieGuideAllMovie(Context context) {
        this(context, null);
    }

    public MovieGuideAllMovie(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

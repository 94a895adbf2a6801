/*
 * Shows a movie's Description in the movie_desc child found after inflation, so setMovieDesc only
 * works on an inflated view.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

/**
 * A movie's plot summary (its Description), hidden when the movie has none.
 */
public class MovieDescView extends LinearLayout {

    private TextView movieDesc;

    public MovieDescView(Context context) {
        this(context, null);
    }

    public MovieDescView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        movieDesc = (TextView) findViewById(R.id.movie_desc);
    }

    public void setMovieDesc(DPObject movie) {
        String desc = movie.getString("Description");
        movieDesc.setText(desc);
        // Visibility is set on the whole view, not just the text, so a null or empty description
        // also frees the space it would take in the layout.
        setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
    }
}

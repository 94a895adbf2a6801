/*
 * Shows at most one tip for a given day. setMovieTips scans the list in order and displays the
 * first non-null entry whose Time falls on the same day as currentDate and whose Tip text is
 * non-empty; otherwise the tip layer stays hidden. The child views are looked up in
 * onFinishInflate, so the view must be inflated from a layout holding movie_tips and
 * layer_movietip before tips are set.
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
import com.dianping.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class MovieTipsView extends LinearLayout {

    private TextView tvMovieTips;
    private LinearLayout layerMovieTip;
    private Context context;
    private ArrayList<DPObject> dpMovieTips;

    public MovieTipsView(Context context) {
        this(context, null);
    }

    public MovieTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups happen only here, so a view built purely in code leaves both fields null
        // and setMovieTips would fail.
        tvMovieTips = (TextView) findViewById(R.id.movie_tips);
        layerMovieTip = (LinearLayout) findViewById(R.id.layer_movietip);

    }

    public void setMovieTips(ArrayList<DPObject> movieTips, Date currentDate) {
        dpMovieTips = movieTips;
        // The layer is hidden first, so a null or empty list, or one with no match, clears the tip
        // shown by an earlier call.
        layerMovieTip.setVisibility(View.GONE);
        if (dpMovieTips != null && dpMovieTips.size() != 0) {
            for (int i = 0; i < dpMovieTips.size(); i++) {
                DPObject movieTip = dpMovieTips.get(i);
                if (movieTip != null) {
                    Date tipDate = new Date(movieTip.getTime("Time"));
                    if (DateUtils.isSameDay(tipDate, currentDate)) {
                        if (!TextUtils.isEmpty(movieTip.getString("Tip"))) {
                            tvMovieTips.setText(movieTip.getString("Tip"));
                            layerMovieTip.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Rebuilds its vertical list of deal rows on each setCinemaDeal call. Each row is tagged with its
 * deal, so one shared click handler knows what to open. A click starts the deal screen and logs an
 * event through the hosting activity.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;

/**
 * 影院团购: the cinema's own deals, one CinemaDealItem each; a tap opens the deal.
 */
public class CinemaDealView extends LinearLayout implements View.OnClickListener {

    public CinemaDealView(Context context) {
        this(context, null);
    }

    public CinemaDealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCinemaDeal(DPObject[] deals) {
        removeAllViews();
        // deals must not be null, since the loop would throw; an empty array leaves the view
        // empty.
        for (DPObject deal : deals) {
            // Passing this as parent without attaching gives the row this layout's params before
            // addView.
            CinemaDealItem item = (CinemaDealItem) LayoutInflater.from(getContext()).inflate(R.layout.cinema_deal_item,
                    this, false);
            item.setDealItem(deal);
            item.setTag(deal);
            item.setOnClickListener(this);
            addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in setCinemaDeal is the deal to open.
        DPObject deal = (DPObject) v.getTag();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
        intent.putExtra("deal", deal);
        // The context must be a DPActivity, or the cast for the event log throws
        // ClassCastException.
        getContext().startActivity(intent);
        ((DPActivity) getContext()).statisticsEvent("movie", "movie_cinema_deal", deal.getInt("ID") + "", 0);
    }
}

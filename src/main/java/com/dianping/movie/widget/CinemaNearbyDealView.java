/*
 * Builds a vertical list of nearby deals under a cinema and handles clicks on it.
 * setCinemaNearbyDeal stores the data and inflates one CinemaNearbyDealItem per deal, capped at
 * four, and each item is tagged with its deal and uses this view as its click listener. onClick
 * reads the tag back to choose between opening the more-URL and opening the deal page.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

/**
 * 影院附近团购
 */
public class CinemaNearbyDealView extends LinearLayout implements View.OnClickListener {

    private final int DEFAULT_MAX_SHOW_NUMBER = 4;    //默认最多展示团单数
    private DPObject[] dpDeals;
    private DPObject dpShop;
    private String moreUrl;
    private LinearLayout layerDeallist;
    private View moreDealView;
    private Context context;

    public CinemaNearbyDealView(Context context) {
        this(context, null);
    }

    public CinemaNearbyDealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setCinemaNearbyDeal(DPObject[] dpDeals, DPObject dpShop, String moreUrl) {
        this.dpDeals = dpDeals;
        this.dpShop = dpShop;
        this.moreUrl = moreUrl;
        // The fields are stored before this check, so moreUrl is kept even when there are no deals
        // and no view is added.
        if (dpDeals == null || dpDeals.length == 0) {
            return;
        }

        layerDeallist = new LinearLayout(getContext());
        layerDeallist.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layerDeallist.setOrientation(VERTICAL);

        // The loop stops at whichever comes first, the array end or the cap; six deals show only
        // the first four.
        for (int i = 0; i < dpDeals.length && i < DEFAULT_MAX_SHOW_NUMBER; i++) {
            layerDeallist.addView(createNearbyDealItem(dpDeals[i]));
        }
        addView(layerDeallist);
    }

    /** 创建附近团购View */
    private View createNearbyDealItem(DPObject deal) {
        // Inflated with the list as parent only to get layout params; the loop in
        // setCinemaNearbyDeal attaches the item.
        CinemaNearbyDealItem dealItem = (CinemaNearbyDealItem) LayoutInflater.from(getContext()).inflate(
                R.layout.cinema_nearby_deal_item, layerDeallist, false);
        dealItem.setNearbyDealItem(deal, dpShop);
        dealItem.setTag(deal);
        dealItem.setOnClickListener(this);
        return dealItem;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "MORE" && !TextUtils.isEmpty(moreUrl) && moreUrl.startsWith("dptuan://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreUrl));
            getContext().startActivity(intent);
        } else if (Utils.isDPObjectof(v.getTag(), "Deal")) {
            DPObject dpDeal = (DPObject) v.getTag();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
            intent.putExtra("deal", dpDeal);
            getContext().startActivity(intent);
            ((DPActivity) context).statisticsEvent("movie", "movie_cinema_neardeal", dpDeal.getInt("ID") + "", 0);
        }
    }
}

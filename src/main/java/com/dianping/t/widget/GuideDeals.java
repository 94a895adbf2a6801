package com.dianping.t.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.widget.NetworkImageViewWithBigLoading;

import java.util.ArrayList;
import java.util.Arrays;

public class GuideDeals extends FrameLayout implements GridLinearLayout.OnItemClickListener{
    private Context mContext;
    private View rootView;
    private GridLinearLayout secondaryGridView;
    private GuideAdapter adapter;
    private View primaryView;
    private int displayWidth;
    /**
     * Ratio of the primary image's height to the usable screen width.
     */
    private double coefficient = 0.31;
    private ArrayList<DPObject> featureList = new ArrayList<DPObject>();
    private View divider;
    private TextView titleView;

    public GuideDeals(Context context) {
        this(context, null);
    }

    public GuideDeals(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        rootView = inflate(context, R.layout.guide_deals_layout, this);
        secondaryGridView = (GridLinearLayout) rootView.findViewById(R.id.secondary_grid);
        secondaryGridView.setOnItemClickListener(this);
        adapter = new GuideAdapter();
        secondaryGridView.setAdapter(adapter);
        primaryView = rootView.findViewById(R.id.primary_grid);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) primaryView.getLayoutParams();
        // Example: a 720 px wide display gives (720 - 20) * 0.31 = 217 px of height.
        lp.height = (int) ((displayWidth - 20) * coefficient);
        primaryView.setLayoutParams(lp);
        divider = rootView.findViewById(R.id.guide_grid_divider);
        titleView = (TextView) rootView.findViewById(R.id.guide_grid_title);
    }

    /**
     * The adapter holds no data of its own; it reads featureList, so calling notifyDataSetChanged
     * after changing that list refreshes the grid.
     */
    class GuideAdapter extends GridLinearyLayoutAdapter {

        public int getCount() {
            return featureList.size();
        }

        public DPObject getItem(int position) {
            return featureList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DPObject object = getItem(position);
            if (convertView == null)
                convertView = LayoutInflater.from(TuanApplication.instance()).inflate(R.layout.guide_item, parent, false);
            NetworkImageViewWithBigLoading networkImageView = (NetworkImageViewWithBigLoading) convertView.findViewById(R.id.icon);
            networkImageView.setImage(object.getString("ImageUrl"));
            LayoutParams lp = (LayoutParams) networkImageView.getLayoutParams();
            // Each cell's image is 0.4 times half the screen width minus 13; with 720 px that is
            // (360 - 13) * 0.4 = 138.8, truncated to 138.
            lp.height = (int)((displayWidth/2 - 13)*0.4);
            networkImageView.setLayoutParams(lp);
            return convertView;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getVerticalSpacing() {
            return 6;
        }

        @Override
        public int getHorizontalSpacing() {
            return 6;
        }
    }

    @Override
    public void onItemClick(GridLinearLayout parent, View view, int position) {
        // The position indexes featureList, which no longer holds the primary guide, so grid
        // position 0 is the second entry of the server list.
        DPObject dpObject = adapter.getItem(position);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://guidelist"));
        intent.putExtra("title", dpObject.getString("Title"));
        intent.putExtra("featureid", "" + dpObject.getInt("CellID"));
        DPApplication.instance().statisticsEvent("home", "home_guide", "" + dpObject.getInt("CellID"), 0);
        mContext.startActivity(intent);
    }

    /**
     * A null argument does nothing. A non-null one makes the primary view, title and divider
     * visible; nothing here hides them again.
     */
    public void setPrimaryGuide(final DPObject primaryObject) {
        if (primaryObject != null) {
            NetworkImageViewWithBigLoading networkImageView = (NetworkImageViewWithBigLoading) primaryView.findViewById(R.id.icon);
            networkImageView.setImage(primaryObject.getString("ImageUrl"));
            primaryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://guidelist"));
                    intent.putExtra("title", primaryObject.getString("Title"));
                    intent.putExtra("featureid", "" + primaryObject.getInt("CellID"));
                    // The primary guide is captured by the listener, so each call replaces the
                    // click target with the newest object.
                    DPApplication.instance().statisticsEvent("home", "home_guide", "" + primaryObject.getInt("CellID"), 0);
                    mContext.startActivity(intent);
                }
            });
            primaryView.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
        }
    }

    /**
     * A null argument keeps whatever is shown. A non-null one with a missing or empty "List" hides
     * the whole block.
     */
    public void setGuideDeals(DPObject guideDeals) {
        if (guideDeals != null) {
            featureList.clear();
            DPObject[] listArray = guideDeals.getArray("List");
            // The array is copied into an ArrayList because the fixed-size list from Arrays.asList
            // would throw on the remove below.
            ArrayList<DPObject> tempList = listArray == null ? null : new ArrayList<DPObject>(Arrays.asList(listArray));
            if (tempList != null && !tempList.isEmpty()) {
                setVisibility(VISIBLE);
                DPObject primaryObject = tempList.get(0);
                setPrimaryGuide(primaryObject);
                // The first entry becomes the primary guide and is dropped, so the grid shows only
                // the entries after it.
                tempList.remove(0);
                if (!tempList.isEmpty()) {
                    featureList.addAll(tempList);
                }
                // The grid is refreshed even when only the primary guide exists, so cells left
                // over from an earlier list are cleared.
                adapter.notifyDataSetChanged();
            } else {
                setVisibility(GONE);
            }
        }
    }
}
